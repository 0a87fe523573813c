/*
 * Writes one application's counters to MySQL in one transaction per counter type. For each type it
 * numbers new rows above the current maxima of the total table and its daily table. It then
 * upserts one total row and one daily row per group id. For the group ids touched, it writes the
 * matching total and daily row ids to files under the counter directory. The connection and count
 * date are static fields set here and read by every helper, and any exception is printed, rolled
 * back and not rethrown.
 */
package cn.melneria.appcounter.batch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

public class MysqlApplicationDbWriter {
	
	private static Connection con;
	private static Date countDate;
	
	public static void writeDb(Application app, String task) throws Exception {
		countDate =	Date.valueOf(task.substring(0, 4) + "-" + task.substring(4, 6) + "-" + task.substring(6, 8));
		try {
			Class.forName("com.mysql.jdbc.Driver");
			con = DriverManager.getConnection(app.getUrl(), app.getUser(), app.getPassword());
			// With autocommit off, each counter type's upserts become permanent together at the
			// commit below, or are rolled back together.
			con.setAutoCommit(false);
			// Declared outside the type loop, so group ids gathered for earlier counter types are
			// still in the list when later types query their own tables.
			StringBuffer groupIds = new StringBuffer();
			Iterator<CounterType> it = app.getCounterTypeMap().values().iterator();
			while (it.hasNext()) {
				CounterType counterType = it.next();
				String tableName = counterType.getTableName();
				String maxIdSql = "SELECT MAX(counter_id) FROM " + tableName;
				ResultSet maxIdRs = con.createStatement().executeQuery(maxIdSql);
				long counterNextId = 0 ;
				if (maxIdRs.next()) {
					// MAX returns one row even on an empty table, and its NULL reads as 0 through
					// getLong, so numbering starts at 1. A maximum of 41 gives 42.
					counterNextId = maxIdRs.getLong(1) + 1 ;
				}
				maxIdRs.getStatement().close();
				
				// Every occurrence of counter in the name is replaced, so app_counter becomes
				// app_daily_counter.
				String dayMaxIdSql = "SELECT MAX(daily_counter_id) FROM " + tableName.replace("counter", "daily_counter");
				ResultSet dayMaxIdRs = con.createStatement().executeQuery(dayMaxIdSql);
				long dayCounterNextId = 1;
				if (dayMaxIdRs.next()) {
					dayCounterNextId = dayMaxIdRs.getLong(1) + 1 ;
				}
				dayMaxIdRs.getStatement().close();
				System.out.println("start : " + counterNextId);
				Iterator<Map.Entry<String, Counter>> it2 = counterType.getCounterMap().entrySet().iterator();

				while (it2.hasNext()) {
					Map.Entry<String, Counter> entry = it2.next();
					String groupId = entry.getKey();
					Counter counter = entry.getValue();
					// Each entry takes the next id whether its row ends up inserted or an existing
					// row is updated.
					mergeTotal(tableName, counter, counterNextId, Long.parseLong(groupId));
					counterNextId++;
					mergeDaily(tableName, dayCounterNextId, Long.parseLong(groupId), counter.getPvCount(), counter.getIpCount());
					dayCounterNextId++;
					// Group ids have already parsed as long above and are later pasted straight
					// into an IN list, which is why they are kept comma-separated.
					groupIds.append(groupId + ",");
				}
				System.out.println("end : " + counterNextId);
				// Drops the trailing comma. An empty list means no id files are written for this
				// type.
				String strGroupIds = groupIds.length() > 0 ? groupIds.substring(0, groupIds.length() - 1) : "" ;
				if(!"".equals(strGroupIds)){
					// 将新增或修改的计数器id放进文件中，通过读取此文件清除缓存
					System.out.println("begin write file to counter dir!");
					String counterIds = getCounterIds(tableName, strGroupIds);
					String dailyCounterIds = getDailyCounterIds(tableName, strGroupIds);
					writeEntityIds(app.getCode(), counterIds, "Counter");
					writeEntityIds(app.getCode(), dailyCounterIds, "DailyCounter");
					System.out.println("end write file to counter dir!");
				}
				con.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Only the current type's uncommitted work is undone, and types committed earlier stay
			// written.
			con.rollback();
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	private static void mergeTotal(String tableName,Counter counter,long counterId,long groupId) throws SQLException {
		// When the insert hits any existing unique key, this run's ip and pv are added to the
		// stored values and update_at is left as it was.
		String inSql = "insert into " + tableName + " (counter_id, group_id, ip, pv, update_at) " +
				" values (?, ?, ?, ?, now()) " +
				"ON DUPLICATE KEY UPDATE ip=ip+?, pv=pv+?";
		System.out.println("mergeTotal sql: " + inSql);
		PreparedStatement psWriteData = con.prepareStatement(inSql);
		psWriteData.setLong(1, counterId);
		psWriteData.setLong(2, groupId);
		psWriteData.setLong(3, counter.getIpCount());
		psWriteData.setLong(4, counter.getPvCount());
		psWriteData.setLong(5, counter.getIpCount());
		psWriteData.setLong(6, counter.getPvCount());
		psWriteData.executeUpdate();
		psWriteData.close();
	}
	
	private static void mergeDaily(String tableName,long counterId,long groupId,int pv,int ip) throws SQLException {
		tableName = tableName.replace("counter", "daily_counter");
		// A new row takes countDate as both update_at and count_date. On a duplicate key, pv and
		// ip are added and update_at is set to countDate again.
		String sql = 
				"insert into "+tableName+" " +
				"(daily_counter_id, group_id, pv, ip, update_at, count_date) values (?, ?, ?, ?, ?, ?)" +
				"on duplicate key update pv = pv + ?, ip = ip + ?, update_at = ?" ;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, counterId);
		ps.setLong(2, groupId);
		ps.setInt(3, pv);
		ps.setInt(4, ip);
		ps.setDate(5, countDate);
		ps.setDate(6, countDate);
		ps.setInt(7, pv);
		ps.setInt(8, ip);
		ps.setDate(9, countDate);
		ps.executeUpdate();
		ps.close();
	}
	
	private static String getCounterIds(String tableName, String groupIds) throws SQLException {
		StringBuffer counterIds = new StringBuffer();
		// Returns every counter id whose group_id is in the list, joined by commas, or an empty
		// string when none match.
		String sql = "select counter_id from " + tableName + " where group_id in ("+ groupIds +")";
		ResultSet rs = con.createStatement().executeQuery(sql);
		while(rs.next()) {
			counterIds.append(rs.getLong(1)).append(",");
		}
		rs.getStatement().close();
		return counterIds.length() > 0 ? counterIds.substring(0, counterIds.length() - 1) : "";
	}
	
	private static String getDailyCounterIds(String tableName, String groupIds) throws SQLException {
		StringBuffer dailyCounterIds = new StringBuffer();
		// The same lookup on the daily table, limited to rows of the count date.
		String sql = "select daily_counter_id from " + tableName.replace("counter", "daily_counter") + " where group_id in ("+ groupIds +") and count_date = ?" ;
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setDate(1, countDate);
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			dailyCounterIds.append(rs.getLong(1)).append(",");
		}
		ps.close();
		return dailyCounterIds.length() > 0 ? dailyCounterIds.substring(0, dailyCounterIds.length() - 1) : "";
	}
	
	private static void writeEntityIds(String appName,String counterIds,String entityName){
		File dirFile=new File("counter");
		//判断文件是否存在
		if(!dirFile.exists()&&!dirFile.isDirectory()) {
			//创建文件夹
			if(!dirFile.mkdirs()) {
				System.out.println("创建counter文件夹失败！memcache缓存将无法清除");
				return;
			}
		}
		try {
			// One file per application and entity, such as counter/news-Counter, overwritten on
			// each run and encoded in GBK. Write errors are printed and ignored.
			BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dirFile,appName+"-"+entityName)),"gbk"));
			bw.write(counterIds);
			bw.flush();
			bw.close();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
