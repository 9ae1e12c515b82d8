// Stand-in for the maker's persistence framework; the work is done on H2 through JDBC.
package com.adventnet.persistence;

import java.sql.SQLException;

/** Wraps an SQLException. Error code 1016 when a delete is refused because the row is still referenced (H2 23503). */
public class DataAccessException extends Exception {
    private final int errorCode;

    public DataAccessException(SQLException cause) {
        super(cause.getMessage(), cause);
        errorCode = cause.getErrorCode() == 23503 ? 1016 : cause.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
