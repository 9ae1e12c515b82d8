/*
 * Forwards reads, writes and deletes to DataAccess through one shared static instance, passing
 * DataAccessException on to the caller. Both update overloads for data objects and add call the
 * same DataAccess.update, so adding and updating take one path.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

/** Thin delegate to the persistence stand-in com.adventnet.persistence.DataAccess. */
public class DataAccessUtil {
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject update(DataObject dataObject, boolean unused) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws DataAccessException {
        DataAccess.update(query);
    }

    /**
     * Returns a new WritableDataObject on each call, to be filled and then passed to add or
     * update.
     */
    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Inserts through DataAccess.update, the same call that the update overloads make.
     */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public void delete(DeleteQuery query) throws DataAccessException {
        DataAccess.delete(query);
    }

    /**
     * The three delete overloads differ only in how the target is named: by query, by criteria or
     * by a single row.
     */
    public void delete(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }

    public void delete(Row row) throws DataAccessException {
        DataAccess.delete(row);
    }
}
