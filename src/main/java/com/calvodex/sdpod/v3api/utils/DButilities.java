/*
 * Runs select queries through DataAccess from one shared static instance, returning either a row
 * count or the selected rows as Object arrays; both methods pass DataAccessException on to the
 * caller.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import java.util.List;

/** Thin delegate to the persistence stand-in com.adventnet.persistence.DataAccess. */
public class DButilities {
    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    public long executeAndGetCountFromDB(SelectQuery query, int unused) throws DataAccessException {
        return DataAccess.count(query);
    }

    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean unused) throws DataAccessException {
        return DataAccess.getValues(query);
    }
}
