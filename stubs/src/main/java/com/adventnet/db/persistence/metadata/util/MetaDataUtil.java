// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.persistence.DataAccess;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, List<ForeignKeyDefinition>> FKS = new ConcurrentHashMap<>();

    /** Foreign keys from slave to master, read from the JDBC metadata (cached); a null name matches any table. */
    public static List<ForeignKeyDefinition> getForeignKeys(String master, String slave) {
        List<ForeignKeyDefinition> result = new ArrayList<>();
        for (ForeignKeyDefinition fk : FKS.computeIfAbsent(master != null ? master : slave, MetaDataUtil::load)) {
            if ((master == null || master.equals(fk.getMasterTableName())) && (slave == null || slave.equals(fk.getSlaveTableName()))) {
                result.add(fk);
            }
        }
        return result;
    }

    // every foreign key the table takes part in, on either side
    private static List<ForeignKeyDefinition> load(String table) {
        try {
            Connection c = DataAccess.getConnection();
            DatabaseMetaData md = c.getMetaData();
            Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<>();
            for (ResultSet rs : new ResultSet[]{md.getImportedKeys(null, c.getSchema(), table), md.getExportedKeys(null, c.getSchema(), table)}) {
                try (rs) {
                    while (rs.next()) {
                        String master = rs.getString("PKTABLE_NAME"), slave = rs.getString("FKTABLE_NAME");
                        ForeignKeyDefinition fk = fks.computeIfAbsent(slave + "." + rs.getString("FK_NAME"), k -> new ForeignKeyDefinition(master, slave));
                        if (!fk.getFkColumns().contains(rs.getString("FKCOLUMN_NAME"))) {
                            fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
                            fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
                        }
                    }
                }
            }
            return new ArrayList<>(fks.values());
        } catch (Exception e) {
            throw new IllegalStateException("foreign keys of " + table, e);
        }
    }
}
