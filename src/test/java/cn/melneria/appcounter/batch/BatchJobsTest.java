/*
 * Runs the batch runners end to end: each test writes analyzer.js into the working directory
 * through config, writes input files into a temporary work folder, calls a runner's main and reads
 * the rows back over JDBC as space-joined strings. MySQL tables and counter id files outlive a
 * test, so emptyTheTables clears them before each one, while each Oracle test opens a URL of its
 * own.
 */
package cn.melneria.appcounter.batch;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the batch programs as their users do, from a working directory holding analyzer.js
 * (Surefire's, under target/), against the MariaDB of mariadb.sh and the Oracle stand-in.
 */
public class BatchJobsTest {
	
	private static final String MYSQL = "jdbc:mysql://localhost:3306/appcounter_test";
	
	@Rule
	public TemporaryFolder work = new TemporaryFolder();
	
	private static void execute(String... sql) throws Exception {
		Connection con = DriverManager.getConnection(MYSQL, "appcounter", "appcounter");
		Statement stmt = con.createStatement();
		for (String one : sql)
			stmt.execute(one);
		con.close();
	}
	
	@Before
	public void emptyTheTables() throws Exception {
		execute("DELETE FROM phl_counter", "DELETE FROM phl_daily_counter", "DELETE FROM phl_recommend_visit");
		// Relative to the working directory, where the runners keep the id files that ids reads;
		// delete just returns false when a file is absent.
		new File("counter/APP-Counter").delete();
		new File("counter/APP-DailyCounter").delete();
	}
	
	private void write(File file, String text) throws Exception {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}
	
	private void config(String application) throws Exception {
		// The work root is written with a trailing slash, and the one application object makes up
		// the whole applications array.
		write(new File("analyzer.js"), "{\"work\": \"" + work.getRoot() + "/\", \"applications\": [" + application + "]}");
	}
	
	/**
	 * more is spliced in before the closing brace, so it must be empty or begin with a comma, as
	 * the tableName and dbOwner fields passed here do.
	 */
	private String application(String code, String url, String more) {
		return "{\"code\": \"" + code + "\", \"url\": \"" + url + "\", \"user\": \"appcounter\", \"password\": \"appcounter\", "
				+ "\"countType\": \"CNT\"" + more + "}";
	}
	
	/**
	 * Two slot files of the task 201612171045 and one of a later slot.
	 */
	private void slotFiles() throws Exception {
		write(work.newFile("201612171045"), "APP\tCNT\t11\t1.1.1.1\nAPP\tCNT\t11\t1.1.1.1\nAPP\tCNT\t11\t2.2.2.2/3.3.3.3\n"
				+ "APP\tOTHER\t11\t1.1.1.1\nNONE\tCNT\t11\t1.1.1.1\nAPP\tCNT\nAPP\tCNT\t12\t1.1.1.1\n");
		write(work.newFile("201612171045.1"), "APP\tCNT\t12\t2.2.2.2\n");
		write(work.newFile("201612171100"), "APP\tCNT\t11\t4.4.4.4\n");
	}
	
	/**
	 * Each row becomes its columns joined by single spaces, e.g. group_id 11, ip 2, pv 3 gives "11
	 * 2 3".
	 */
	private static List<String> rows(String url, String sql) throws Exception {
		Connection con = DriverManager.getConnection(url, "appcounter", "appcounter");
		ResultSet rs = con.createStatement().executeQuery(sql);
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuffer row = new StringBuffer(rs.getString(1));
			for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
				row.append(" ").append(rs.getString(i));
			rows.add(row.toString());
		}
		con.close();
		return rows;
	}
	
	private static String ids(String file) throws Exception {
		// Arrays.toString gives the "[a, b]" form of List.toString, so the file's ids compare
		// directly with the ids selected from a table.
		String[] ids = new String(Files.readAllBytes(new File("counter", file).toPath()), Charset.forName("GBK")).split(",");
		Arrays.sort(ids);
		return Arrays.toString(ids);
	}
	
	@Test
	public void batchRunnerAddsMysqlCountsOverRuns() throws Exception {
		config(application("APP", MYSQL, ", \"tableName\": \"phl_counter\""));
		slotFiles();
		BatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 2 3", "12 2 2"), rows(MYSQL, "SELECT group_id, ip, pv FROM phl_counter ORDER BY group_id"));
		assertEquals(Arrays.asList("11 2016-12-17 2 3", "12 2016-12-17 2 2"),
				rows(MYSQL, "SELECT group_id, count_date, ip, pv FROM phl_daily_counter ORDER BY group_id"));
		assertEquals(rows(MYSQL, "SELECT counter_id FROM phl_counter").toString(), ids("APP-Counter"));
		assertEquals(rows(MYSQL, "SELECT daily_counter_id FROM phl_daily_counter").toString(), ids("APP-DailyCounter"));
		// A second run of the same task over the same files adds to the stored counts: 2 + 2 IPs
		// and 3 + 3 views give "11 4 6".
		BatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 4 6", "12 4 4"), rows(MYSQL, "SELECT group_id, ip, pv FROM phl_counter ORDER BY group_id"));
		assertEquals(Arrays.asList("11 2016-12-17 4 6", "12 2016-12-17 4 4"),
				rows(MYSQL, "SELECT group_id, count_date, ip, pv FROM phl_daily_counter ORDER BY group_id"));
	}
	
	@Test
	public void batchRunnerTakesNewMysqlIdsFromTheApplicationsTable() throws Exception {
		// The seeded row has id 1 and group 99; the new rows for 11 and 12 are then expected to
		// get ids 2 and 3, and row 99 to stay unchanged.
		execute("CREATE TABLE IF NOT EXISTS other_counter LIKE phl_counter",
				"CREATE TABLE IF NOT EXISTS other_daily_counter LIKE phl_daily_counter",
				"DELETE FROM other_counter", "DELETE FROM other_daily_counter",
				"INSERT INTO other_counter VALUES (1, 99, 1, 1, NULL)",
				"INSERT INTO other_daily_counter VALUES (1, 99, '2016-12-17', 1, 1, NULL)");
		config(application("APP", MYSQL, ", \"tableName\": \"other_counter\""));
		slotFiles();
		BatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 2 3", "12 2 2", "99 1 1"), rows(MYSQL, "SELECT group_id, ip, pv FROM other_counter ORDER BY group_id"));
		// The daily table follows tableName: other_counter leads to other_daily_counter, just as
		// phl_counter leads to phl_daily_counter.
		assertEquals(Arrays.asList("11 2 3", "12 2 2", "99 1 1"), rows(MYSQL, "SELECT group_id, ip, pv FROM other_daily_counter ORDER BY group_id"));
		assertEquals("[2, 3]", ids("APP-Counter"));
	}
	
	@Test
	public void mysqlBatchRunnerWritesTheCounts() throws Exception {
		config(application("APP", MYSQL, ", \"tableName\": \"phl_counter\""));
		slotFiles();
		MysqlBatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 2 3", "12 2 2"), rows(MYSQL, "SELECT group_id, ip, pv FROM phl_counter ORDER BY group_id"));
		assertEquals(Arrays.asList("11 2016-12-17 2 3", "12 2016-12-17 2 2"),
				rows(MYSQL, "SELECT group_id, count_date, ip, pv FROM phl_daily_counter ORDER BY group_id"));
	}
	
	@Test
	public void batchRunnerAddsOracleCountsOverRuns() throws Exception {
		// OracleDriver keeps each URL's data in its own files under oracle-data/, so a URL made
		// new by System.nanoTime() starts from only the tables of oracle.sql.
		String url = "jdbc:oracle:thin:@localhost:1521:T" + System.nanoTime();
		config(application("APP", url, ", \"tableName\": \"app_counter\""));
		slotFiles();
		BatchRunner.main(new String[] { "201612171045" });
		// version goes from 1 to 2 between the two runs while ip and pv double.
		assertEquals(Arrays.asList("11 2 3 1", "12 2 2 1"), rows(url, "SELECT id, ip, pv, version FROM app_counter ORDER BY id"));
		BatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 4 6 2", "12 4 4 2"), rows(url, "SELECT id, ip, pv, version FROM app_counter ORDER BY id"));
		assertEquals(Arrays.asList("11 4 6", "12 4 4"),
				rows(url, "SELECT id, ip, pv FROM app_counter_daily WHERE count_date = DATE '2016-12-17' ORDER BY id"));
	}
	
	@Test
	public void batchRunnerEmptiesTheWorkTableUnderTheOwner() throws Exception {
		String url = "jdbc:oracle:thin:@localhost:1521:T" + System.nanoTime();
		config(application("APP", url, ", \"tableName\": \"app_counter\", \"dbOwner\": \"PUBLIC\""));
		slotFiles();
		BatchRunner.main(new String[] { "201612171045" });
		BatchRunner.main(new String[] { "201612171045" });
		assertEquals(Arrays.asList("11 4 6 2", "12 4 4 2"), rows(url, "SELECT id, ip, pv, version FROM app_counter ORDER BY id"));
	}
	
	@Test
	public void recommendDataRunnerStoresRelatedGroupsBothWays() throws Exception {
		config(application("APP", MYSQL, ""));
		File visits = work.newFile("visits");
		// x sees group 12 with 5 pages and y with 4, 9 in all; group 56 gets 4 and 3, 7 in all.
		// The row from 12 to 56 is expected with rela_time 2, since both visitors saw both groups,
		// then 56's 2 visitors and 7 pages, with avg 3 from 7 over 2. The row from 56 to 12 has 9
		// pages and avg 4 from 9 over 2.
		write(visits, "x 12[5],34[2],56[4]\ny 12[4],56[3]\n");
		RecommendDataRunner.main(new String[] { "APP", visits.getPath(), "2016-12-17" });
		assertEquals(Arrays.asList("2016-12-17 12 56 2 3 2 7", "2016-12-17 56 12 2 4 2 9"), rows(MYSQL,
				"SELECT date, group_id, rela_group_id, rela_time, avg_visit_page, visit_time, visit_page FROM phl_recommend_visit ORDER BY group_id"));
		// A run under the unknown code NONE is expected to add no rows.
		RecommendDataRunner.main(new String[] { "NONE", visits.getPath(), "2016-12-18" });
		assertEquals(Collections.singletonList("2"), rows(MYSQL, "SELECT COUNT(*) FROM phl_recommend_visit"));
	}
	
	@Test
	public void recommendDataRunnerKeepsTheTwentyMostRelated() throws Exception {
		config(application("APP", MYSQL, ""));
		// a sees groups 1 to 22, b and c see 1 and 2, and d sees 1 and 3. Group 1 thus has 21
		// related groups: group 2 with rela_time 3, group 3 with 2, and the rest with 1. Only 20
		// are expected, the top two among them.
		StringBuffer line = new StringBuffer("a 1[3]");
		for (int i = 2; i <= 22; i++)
			line.append(",").append(i).append("[3]");
		File visits = work.newFile("visits");
		write(visits, line + "\nb 1[3],2[3]\nc 1[3],2[3]\nd 1[3],3[3]\n");
		RecommendDataRunner.main(new String[] { "APP", visits.getPath(), "2016-12-17" });
		assertEquals(Collections.singletonList("20"), rows(MYSQL, "SELECT COUNT(*) FROM phl_recommend_visit WHERE group_id = 1"));
		assertEquals(Arrays.asList("2 3", "3 2"),
				rows(MYSQL, "SELECT rela_group_id, rela_time FROM phl_recommend_visit WHERE group_id = 1 AND rela_time > 1 ORDER BY rela_time DESC"));
	}
}
