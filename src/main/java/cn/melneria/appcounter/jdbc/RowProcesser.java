/*
 * Callback that reads the current result-set row into a result list.
 */
package cn.melneria.appcounter.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public interface RowProcesser {
	void processRow(ResultSet rs, List result) throws SQLException ;
}
