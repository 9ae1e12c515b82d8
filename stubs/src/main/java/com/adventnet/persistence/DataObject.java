// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.Iterator;
import java.util.List;

/** Rows per table. Deleted rows are kept for the write but hidden from every getter. */
public interface DataObject {
    void addRow(Row row);

    Object clone();

    boolean containsTable(String table);

    /** Marks the row with the same primary key deleted. */
    void deleteRow(Row row);

    /** The rows of the table that match the criteria (evaluated in memory). */
    DataObject getDataObject(String table, Criteria criteria);

    Row getFirstRow(String table);

    Object getFirstValue(String table, String column);

    Row getRow(String table);

    Row getRow(String table, Criteria criteria);

    /** The first row of the table joined to the given row (of another table) by a foreign key. */
    Row getRow(String table, Row row);

    Iterator<Row> getRows(String table);

    Iterator<Row> getRows(String table, Criteria criteria);

    Iterator<Row> getRows(String table, Row row);

    List<String> getTableNames();

    boolean isEmpty();

    void merge(DataObject dataObject);

    int size(String table);

    void updateRow(Row row);
}
