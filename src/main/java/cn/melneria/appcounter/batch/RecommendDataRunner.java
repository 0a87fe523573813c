/*
 * Builds a daily table of related groups from a visit log and stores it in MySQL. main calls
 * loadConfig, which fills the application map from analyzer.js, and then run, which reads the log
 * file line by line into three maps keyed by group id: how often each group appears with a count
 * of at least 3, the sum of those counts, and how often each pair of groups shares a line.
 * updateToDB then replaces the given date's rows with each group's top 20 partners inside one
 * transaction. run needs loadConfig to have filled the map first, because it looks the application
 * up there.
 */
package cn.melneria.appcounter.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecommendDataRunner {
	private Connection con;
	private String dbUrl;
	private String dbPassword;
	private String dbUser;
	
	private String work;
	private int ipLimit;
	
	/**
	 * Keyed by each application's "code"; filled by loadConfig and read once by run.
	 */
	private Map<String, Application> applicationMap = new HashMap<String, Application>();
	
	/**
	 * Arguments are the app name, the log file path and the date string written into every row;
	 * any exception from the three steps is printed, and the timing lines still run.
	 */
	public static void main(String[] args) {
		if(args.length < 3){
			System.out.println("Usage: java cn.melneria.appcounter.batch.RecommendDataRunner appName filePath date");
			return;
		}
		RecommendDataRunner runner = new RecommendDataRunner();
		
		long start = System.currentTimeMillis();
		try {
			runner.loadConfig();
			runner.run(args[0], args[1], args[2]);
			runner.cleanup();
		}catch (Exception e) {
			e.printStackTrace(System.out);
		}
		System.out.println("Time usage: " + (System.currentTimeMillis()-start));
		System.out.println("Memory usage: " + Runtime.getRuntime().totalMemory());
	}
	
	private void cleanup() throws SQLException { }

	private void run(String appName, String filePath, String date) throws Exception {
		Application app = applicationMap.get(appName);
		if(app == null){
			System.out.println("Cannt found app info:" + appName);
			return;
		}
		// Per group id, timeMap counts the kept occurrences and cntMap sums their counts;
		// relateMap[a][b] counts the lines holding both a and b.
		Map<Long, Long> timeMap = new HashMap<Long, Long>();
		Map<Long, Long> cntMap = new HashMap<Long, Long>();
		Map<Long, Map<Long, Long>> relateMap = new HashMap<Long, Map<Long,Long>>();
		
		BufferedReader br = new BufferedReader(new FileReader(filePath));
		String line = null;
		while((line = br.readLine()) !=null){
			// A malformed number throws inside this try and skips the rest of the line, but groups
			// parsed before it on that line have already updated cntMap and timeMap.
			try {
				// A line must split into exactly two space-separated parts, and only the second is
				// read. Example: "u 12[5],34[2],56[4]" keeps group 12 with 5 and group 56 with 4,
				// skips 34 because 2 is below 3, and counts the pair 12-56 once in each direction.
				String[] param = line.split(" ");
				// The set holds each group once per line, so a group listed twice adds to its
				// count and times twice but to each pair only once.
				Set<Long> set = new HashSet<Long>();
				if(param != null && param.length == 2){
					String[] groupArr = param[1].split(",");
					for(String group : groupArr){
						String[] ids = group.split("\\[");
						if(ids != null && ids.length == 2 && !"".equals(ids[0])){
							long groupId = Long.valueOf(ids[0]);
							long cnt = Long.valueOf(ids[1].replaceAll("\\]", ""));
							if(cnt < 3) 
								continue;
							
							if(cntMap.get(groupId) == null){
								cntMap.put(groupId, cnt);
								timeMap.put(groupId, 1L);
							}else{
								cntMap.put(groupId, cntMap.get(groupId) + cnt);
								timeMap.put(groupId, timeMap.get(groupId) + 1);
							}
							set.add(groupId);
						}
					}
					
					if(set.size() > 0){
						Iterator<Long> it = set.iterator();
						List<Long> gids = new ArrayList<Long>();
						while(it.hasNext()){
							long gid = it.next();
							gids.add(gid);
						}
						
						// Every ordered pair of distinct groups on the line adds 1, so relateMap
						// stays symmetric; a group alone on its line gets an empty map and later
						// produces no rows.
						for(int i=0; i<gids.size(); i++){
							long gid = gids.get(i);
							Map<Long, Long> map = relateMap.get(gid);
							if(map == null){
								map = new HashMap<Long, Long>();
								relateMap.put(gid, map);
							}
							
							for(int j=0; j<gids.size(); j++){
								if(i != j){
									long rid = gids.get(j);
									if(map.get(rid) == null)
										map.put(rid, 1L);
									else
										map.put(rid, map.get(rid)+1);
								}
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		br.close();
		// The database is touched only after the whole file has been read.
		updateToDB(app, timeMap, cntMap, relateMap, date);
	}

	/**
	 * Deletes rows older than 30 days by the system clock, and the rows of date, which are then
	 * inserted again. The deletes and inserts are one transaction.
	 */
	private void updateToDB(Application app, Map<Long, Long> timeMap, Map<Long, Long> cntMap,
			Map<Long, Map<Long, Long>> relateMap, String date) throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		// Connects with the selected application's own url, user and password.
		con = DriverManager.getConnection(app.getUrl(), app.getUser(), app.getPassword());
		con.setAutoCommit(false); 
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -30);
		
		String delSql = "delete from phl_recommend_visit where date < ?";
		System.out.println("del sql: " + delSql);
		
		PreparedStatement stat = con.prepareStatement(delSql);
		// The cutoff is sent as a yyyy-MM-dd string, 30 days before now by the local clock.
		stat.setString(1, new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
		stat.executeUpdate();
		
		delSql = "delete from phl_recommend_visit where date = ?";
		System.out.println("del sql: " + delSql);
		
		stat = con.prepareStatement(delSql);
		stat.setString(1, date);
		stat.executeUpdate();
		
		// The deletes and all inserts are committed together at the end or rolled back together
		// on any exception.
		String inSql = "insert into phl_recommend_visit (date, group_id, rela_group_id, rela_time, avg_visit_page, visit_time, visit_page)  values (?, ?, ?, ?, ?, ?, ?)";
		System.out.println("insert sql: " + inSql);
		try {
			Iterator<Long> it = relateMap.keySet().iterator();
			while(it.hasNext()){
				long gid = it.next();
				Map<Long, Long> relaMap = relateMap.get(gid);
				

				// relaList stays sorted by relaTime, highest first: each partner goes in before
				// the first entry with a smaller relaTime or else at the end. Example: relaTimes
				// 3, 5, 3 arriving in that order give [5, 3, 3].
				List<Map<String, Long>> relaList = new ArrayList<Map<String,Long>>();
				if(relaMap != null){
					Iterator<Long> itr = relaMap.keySet().iterator();
					while(itr.hasNext()){
						long id = itr.next();
						if(relaMap.get(id) != null ){
							boolean add = false;
							long relaTime = relaMap.get(id);
							for(int i=0; i<relaList.size(); i++){
								Map<String, Long> map = relaList.get(i);
								if(map.get("relaTime") < relaTime){
									add = true;
									map = new HashMap<String, Long>();
									map.put("gid", id);
									map.put("relaTime", relaTime);
									// avg is integer division of the partner's summed counts by
									// its occurrences, so 11 over 3 gives 3; timeMap holds at
									// least 1 for any id in relateMap, because both maps are
									// filled from the same kept groups.
									map.put("avg", cntMap.get(id)/timeMap.get(id));
									map.put("time", timeMap.get(id));
									map.put("total", cntMap.get(id));
									relaList.add(i, map);
									break;
								}
							}
							
							if(!add){
								Map<String, Long> map = new HashMap<String, Long>();
								map.put("gid", id);
								map.put("relaTime", relaTime);
								map.put("avg", cntMap.get(id)/timeMap.get(id));
								map.put("time", timeMap.get(id));
								map.put("total", cntMap.get(id));
								relaList.add(map);
							}
						}
					}
				}
				
				// Only the first 20 partners, the most frequent, become rows; the columns are
				// date, group, partner, pair count, the partner's average, its occurrences and its
				// total.
				for(int i=0; i<relaList.size() && i<20; i++){
					Map<String, Long> map = relaList.get(i);
					
					PreparedStatement preStat = con.prepareStatement(inSql);
					preStat.setString(1, date);
					preStat.setLong(2, gid);
					preStat.setLong(3, map.get("gid"));
					preStat.setLong(4, map.get("relaTime"));
					preStat.setLong(5, map.get("avg"));
					preStat.setLong(6, map.get("time"));
					preStat.setLong(7, map.get("total"));
					
					
					preStat.executeUpdate();
				}
			}
			
			con.commit();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			con.rollback();
		} finally {
			if (con != null)
				con.close();
		}
	}
	
	/**
	 * Reads the whole file one char at a time with the platform default charset.
	 */
	public static String readAsString(File file) throws IOException {
		BufferedReader r = new BufferedReader(new FileReader(file));
		StringBuffer b = new StringBuffer();
		int ch;
		while((ch = r.read()) != -1) {
			b.append((char)ch);
		}
		r.close();
		return b.toString();
	}
	private void loadConfig() throws Exception {
        try {
        	String fileContent = readAsString(new File("analyzer.js"));
        	fileContent = fileContent.substring(fileContent.indexOf("{"));
        	fileContent = fileContent.replaceAll("/\\*(\\s|.)*?\\*/", "");
        	fileContent = fileContent.substring(fileContent.indexOf('{'));
        	System.out.println(fileContent);
        	JSONObject anaConfigJson = JSON.parseObject(fileContent);
	        work = anaConfigJson.getString("work");
	        ipLimit = anaConfigJson.getIntValue("ip_limit");
	        // An ip_limit outside 100 to 1000, including 0, falls back to 200.
	        if (ipLimit < 100 || ipLimit > 1000) {
	        	ipLimit = 200;
	        }
	
	        JSONArray applications = anaConfigJson.getJSONArray("applications");
	        for(int i=0;i<applications.size();i++){
	        	JSONObject appJson = applications.getJSONObject(i);
	        	String appName = appJson.getString("code");
	        	// Entries without a code are skipped, and a repeated code replaces the earlier
	        	// application.
	        	if (appName == null) continue;
	        	Application app = JSON.toJavaObject(appJson, Application.class);
	        	String countType = appJson.getString("countType");
	        	// A blank countType becomes "-", the same placeholder the collector stores for a
	        	// blank counter code.
	        	if (countType == null || "".equals(countType.trim()))
	        		countType = "-";
	        	
	        	app.addCounterType(countType, appJson.getString("tableName"));
	        	applicationMap.put(appName, app);
	        }
        } catch (UnsupportedEncodingException e) {
			System.err.println("file content encode to json fail: " + e.getClass() + " " + e.getMessage() + "\ncause by: " + e.getCause());
		} catch (IOException e) {
			// The read fails before any entry is added, so the map stays empty and run then prints
			// that the app was not found.
			System.err.println("classpath not found analyzer.js");
		}
	}
}
