/*
 * Batch entry point that counts log lines for one task and writes every configured application
 * through the MySQL writer only. It loads analyzer.js into applicationMap and reads all lines of
 * the work-directory files whose names start with the task. Each line goes to the matching
 * Application, and then each application is written in turn. With no argument it exits silently;
 * other failures are printed to standard output before the timing and memory lines.
 */
package cn.melneria.appcounter.batch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MysqlBatchRunner {

	private String task;
	
	private Connection con;
	private String dbUrl;
	private String dbPassword;
	private String dbUser;
	
	private String work;
	private int ipLimit;
	
	Map<String, Application> applicationMap = new HashMap<String, Application>();
	
	public static void main(String[] args) {
		if (args.length < 1) 
			return;
		MysqlBatchRunner runner = new MysqlBatchRunner();
		long start = System.currentTimeMillis();
		runner.task = args[0];
		try {
			runner.loadConfig();
			System.out.println(runner.applicationMap);
			runner.run(start);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		System.out.println("Time usage: " + (System.currentTimeMillis() - start));
		System.out.println("Memory usage: " + Runtime.getRuntime().totalMemory());
	}
	
	private void cleanup() throws SQLException {
	}

	private void run(long start) throws Exception {
		MultiFileReader mr = new MultiFileReader();
		String[] files = listTaskFile();
		// Paths are formed by plain concatenation, so work needs a trailing separator.
		for (int i = 0; i < files.length; i++) 
			mr.addFile(work + files[i]);
		// Fails with IllegalStateException when the work directory holds no file for the task.
		mr.open();
		Iterator it = mr.iterator();
		// Every hasNext is paired with one next because hasNext already consumes the line.
		while (it.hasNext()) {
			String line = (String) it.next();
			count(line);
		}
		mr.close();
		System.out.println("Analyze Time usage: " + (System.currentTimeMillis() - start));
		writeDb();
	}
	
	private void writeDb() throws Exception {
		Iterator<Application> it = applicationMap.values().iterator();
		while(it.hasNext()) {
			Application app = it.next();
			// The writer catches its own failures and rolls back, so one application's failure
			// does not stop the next one.
			MysqlApplicationDbWriter.writeDb(app, task);
		}
	}
	
	private void count(String line) {
		// Field 0 picks the application, and fields 3, 1 and 2 are passed to count in that order.
		// Lines left with fewer than four fields after split, which drops trailing empties, are
		// ignored.
		String[] items = line.split("\t");
		if (items.length < 4) 
			return;
		Application app = applicationMap.get(items[0]);
		if (app != null)
			app.count(items[3], items[1], items[2]);
	}

	private void loadConfig() throws Exception {
		try {
			String fileContent = readAsString(new File("analyzer.js"));
			// The text is cut at the first brace, stripped of block comments, and cut at the first
			// brace again before parsing.
			fileContent = fileContent.substring(fileContent.indexOf("{"));
			fileContent = fileContent.replaceAll("/\\*(\\s|.)*?\\*/", "");
			fileContent = fileContent.substring(fileContent.indexOf('{'));
			System.out.println(fileContent);
			JSONObject anaConfigJson = JSON.parseObject(fileContent);
			work = anaConfigJson.getString("work");
			ipLimit = anaConfigJson.getIntValue("ip_limit");
			// A missing ip_limit reads as 0, so it and any value outside 100..1000 become 200.
			if (ipLimit < 100 || ipLimit > 1000)
				ipLimit = 200;
			JSONArray applications = anaConfigJson.getJSONArray("applications");
			for (int i = 0; i < applications.size(); i++) {
				JSONObject appJson = applications.getJSONObject(i);
				String appName = appJson.getString("code");
				// Applications without a code are ignored, and countType defaults to "-" when it
				// is blank or absent.
				if (appName != null) {
					Application app = JSON.toJavaObject(appJson, Application.class);
					String countType = appJson.getString("countType");
					if (countType == null || "".equals(countType.trim()))
						countType = "-";
					app.addCounterType(countType, appJson.getString("tableName"));
					applicationMap.put(appName, app);
				}
			}
		} catch (UnsupportedEncodingException e) {
			System.err.println("file content encode to json fail: " + e.getClass() + " " + e.getMessage() + "\ncause by: " + e.getCause());
		} catch (IOException e) {
			System.err.println("classpath not found analyzer.js");
		}
	}
	
	String[] listTaskFile(){
		File dir = new File(work);
		return dir.list(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				// Selects files whose names begin with the task argument.
				if (name.startsWith(task))
					return true;
				return false;
			}}); 
	}
	
	public static String readAsString(File file) throws IOException {
		// Decoded with the platform default charset, one character at a time until end of file.
		BufferedReader r = new BufferedReader(new FileReader(file));
		StringBuffer b = new StringBuffer();
		while (true) {
			int ch = r.read();
			if (ch == -1) 
				break;
			b.append((char) ch);
		}
		r.close();
		return b.toString();
	}	
}
