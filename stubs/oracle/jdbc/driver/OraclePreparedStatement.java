/*
 * Stand-in for the Oracle JDBC driver's prepared statement: no Oracle driver or server can be had
 * here. OracleDriver hands these out over HSQLDB.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {
	
	/**
	 * Oracle holds updates back until this many are queued or the transaction commits. The
	 * stand-in sends each update at once, which leaves the same rows.
	 */
	void setExecuteBatch(int batchValue) throws SQLException;
}
