package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import java.util.Arrays;
import java.util.List;

/** Query templates built from the table metadata. */
public class SDPMetaDataUtil {

    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws Exception {
        return QueryConstructor.getForPersonality(personalityName, null);
    }

    /** The first table left-joined to each of the others through their foreign keys, with no columns or criteria. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws Exception {
        boolean[] leftJoins = new boolean[tables.size()];
        Arrays.fill(leftJoins, true);
        return QueryConstructor.get(tables, leftJoins, null);
    }

    /** The column of slaveTable that references masterTable, e.g. NOTE.REQUESTID for REQUEST; null when none does. */
    public static String getReferringColumnName(String masterTable, String slaveTable, Entity refEntity) throws Exception {
        for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(masterTable, slaveTable)) {
            if (fk.getMasterTableName().equals(masterTable) && fk.getSlaveTableName().equals(slaveTable)) {
                return fk.getFkColumns().get(0);
            }
        }
        return null;
    }
}
