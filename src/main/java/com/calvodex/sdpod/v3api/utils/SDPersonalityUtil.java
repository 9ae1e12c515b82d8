package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import java.util.List;

public class SDPersonalityUtil {
    /** LEFT OUTER join from table to other through a foreign key between them (either direction), or null. */
    public static Join getJoinBetweenTwoTables(String table, String other) {
        ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(List.of(table), other);
        if (fk == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        QueryConstructor.addJoin(query, other, fk, true);
        return query.getJoins().get(0);
    }
}
