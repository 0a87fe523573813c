/*
 * Writes one application's counters into Oracle. For each counter type it empties the type's _work
 * table, fills it with one row per counter id, then folds those work rows into the running-total
 * table and into the per-day table. The connection and the count date are static fields set at the
 * start of writeDb, so calls must not overlap. Each merge reads the work table the preceding
 * inserts filled, so the steps must run in this order.
 */
package cn.melneria.appcounter.batch;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import oracle.jdbc.driver.OraclePreparedStatement;

public class ApplicationDbWriter {
	
	private static Connection con;
	private static Date countDate;
	
	public static void writeDb(Application app, String task) throws Exception {
		// The first eight characters of the task, YYYYMMDD, become YYYY-MM-DD for Date.valueOf. A
		// task shorter than eight characters throws StringIndexOutOfBoundsException.
		countDate = Date.valueOf(task.substring(0, 4) + "-" + task.substring(4, 6) + "-" + task.substring(6, 8));
		Class.forName("oracle.jdbc.driver.OracleDriver");
		con = DriverManager.getConnection(app.getUrl(), app.getUser(), app.getPassword());
		Iterator it = app.getCounterTypeMap().values().iterator();
		while(it.hasNext()) {
			CounterType counterType = (CounterType)it.next();
			truncateTable(app, counterType);
			PreparedStatement psWriteData = con.prepareStatement("INSERT INTO "+ counterType.getTableName() 
					+"_WORK (id, ip, pv, update_at) "
					+" VALUES (?, ?, ?, SYSDATE)");
			((OraclePreparedStatement)psWriteData).setExecuteBatch(1000);
			Iterator it2 = counterType.getCounterMap().keySet().iterator();
			while(it2.hasNext()) {
				String counterId = (String)it2.next();
				Counter counter = counterType.getCounterMap().get(counterId);
				// Counter ids are map keys and must parse as long. A non-numeric key throws
				// NumberFormatException and ends the whole write.
				psWriteData.setLong(1, Long.parseLong(counterId));
				psWriteData.setLong(2, counter.getIpCount());
				psWriteData.setLong(3, counter.getPvCount());
				psWriteData.executeUpdate();
			}
			con.commit();
			psWriteData.close();
			// For ids already in the total table, ip and pv are added and version rises by one.
			// New ids are inserted with version 1.
			mergeTotal(counterType.getTableName());
			con.commit();
			mergeDaily(counterType.getTableName());
			con.commit();
		}
		con.close();
	}
	
	private static void mergeTotal(String tableName) throws SQLException {
		String sql = 
			"merge into " + tableName + " d " + 
			"using " + tableName + "_work w "+ 
			"on (d.id = w.id) " +
			"when matched then update set d.ip = d.ip + w.ip, d.pv = d.pv + w.pv, " +
			"d.update_at = sysdate, d.version = d.version + 1 "+
			"when not matched " +
			"then insert (d.id, d.update_at, d.ip, d.pv, d.version) " +
				"values (w.id, sysdate, w.ip, w.pv, 1)";
		System.out.println(sql);
		Statement stmt = con.createStatement();
		stmt.execute(sql);
		stmt.close();
	}

	private static void mergeDaily(String tableName) throws SQLException {
		String sql = 
			"merge into " + tableName + "_daily d " + 
			"using " + tableName + "_work w "+ 
			"on (d.id = w.id and d.count_date = ?) " +
			"when matched then update set d.ip = d.ip + w.ip, d.pv = d.pv + w.pv, d.update_at = sysdate " +
			"when not matched then insert (d.id, d.count_date, d.ip, d.pv) " +
				"values (w.id, ?, w.ip, w.pv)";
		PreparedStatement ps = con.prepareStatement(sql);
		// The same count date both matches existing daily rows and fills new ones, which is why it
		// is bound to two positions.
		ps.setDate(1, countDate);
		ps.setDate(2, countDate);
		ps.executeUpdate();
		ps.close();
	}

	private static void truncateTable(Application app, CounterType counterType) throws SQLException {
		Statement smt = con.createStatement();
		// Only the truncate qualifies the table with the owner. The insert and both merges use the
		// bare table name.
		if (app.getDbOwner() == null)
			smt.execute("TRUNCATE TABLE " + counterType.getTableName() + "_work");
		else
			smt.execute("TRUNCATE TABLE " + app.getDbOwner() + "." + counterType.getTableName() + "_work");
		smt.close();
	}
}
