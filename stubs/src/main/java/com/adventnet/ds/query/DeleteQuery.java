// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.ds.query;

/** Deletes the rows of the table of the criteria's column that match the criteria. */
public interface DeleteQuery {
    Criteria getCriteria();
}
