/*
 * Callback interface that binds parameters onto a prepared JDBC statement.
 */
package cn.melneria.appcounter.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PreparedStatementSetter {
	void setParameter(PreparedStatement stat) throws SQLException ;
}
