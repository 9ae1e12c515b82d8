// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

/** A foreign key: the slave (referencing) table's fkColumns point at the master (referenced) table's fkRefColumns. */
public class ForeignKeyDefinition {
    private final String master, slave;
    private final List<String> fkColumns = new ArrayList<>(), fkRefColumns = new ArrayList<>();

    public ForeignKeyDefinition(String master, String slave) {
        this.master = master;
        this.slave = slave;
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    public String getMasterTableName() {
        return master;
    }

    public String getSlaveTableName() {
        return slave;
    }
}
