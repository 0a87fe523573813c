/*
 * Command-line batch that counts per-application log lines for one task and stores the results.
 * main takes the task prefix and loadConfig reads analyzer.js into applicationMap. run streams
 * every line of the work-directory files whose names start with the task through count. writeDb
 * then hands each Application to the MySQL or Oracle writer, chosen by its JDBC URL. An exception
 * from any step is printed to standard output, and the timing and memory figures are printed
 * afterwards all the same.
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

public class BatchRunner {

	private String task;
	
	private Connection con;
	private String dbUrl;
	private String dbPassword;
	private String dbUser;
	
	private String work;
	private int ipLimit;
	
	/**
	 * Keyed by each application's code from the config. count looks up an application here by the
	 * first field of a log line.
	 */
	Map<String, Application> applicationMap = new HashMap<String, Application>();
	
	public static void main(String[] args) {
		if (args.length < 1) {
			System.out.println("Usage: java cn.melneria.appcounter.batch.BatchRunner YYYYMMDDHHMM");
			return;
		}
		BatchRunner runner = new BatchRunner();
		long start = System.currentTimeMillis();
		runner.task = args[0];
		try {
			runner.loadConfig();
			runner.run(start);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		System.out.println("Time usage: " + (System.currentTimeMillis() - start));
		System.out.println("Memory usage: " + Runtime.getRuntime().totalMemory());
	}
	
	private void cleanup() throws SQLException {
		con.close();
	}

	private void run(long start) throws Exception {
		MultiFileReader mr = new MultiFileReader();
		String[] files = listTaskFile();
		// work is joined to the file name with no separator, so the configured directory must end
		// with one: work "logs/" and file "X" give "logs/X".
		for (int i = 0; i < files.length; i++) 
			mr.addFile(work + files[i]);
		// open throws IllegalStateException when no file matched the task, and main prints it.
		mr.open();
		Iterator it = mr.iterator();
		// hasNext reads the next line ahead, so each hasNext must be followed by exactly one next,
		// as this loop does.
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
			// Any URL containing jdbc:mysql goes to the MySQL writer, and every other URL goes to
			// the Oracle writer.
			if(app.getUrl().indexOf("jdbc:mysql")!=-1){
				MysqlApplicationDbWriter.writeDb(app, task);
			} else {
				ApplicationDbWriter.writeDb(app, task);
			}
		}
	}
	
	private void count(String line) {
		// split drops trailing empty fields, so a line whose fourth field is empty has fewer than
		// four items and is skipped. Lines for unknown application codes are skipped too.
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
			// Text before the first brace is cut off and block comments are removed. The result is
			// cut at the first brace again before it is parsed as JSON.
			fileContent = fileContent.substring(fileContent.indexOf("{"));
			fileContent = fileContent.replaceAll("/\\*(\\s|.)*?\\*/", "");
			fileContent = fileContent.substring(fileContent.indexOf('{'));
			System.out.println(fileContent);
			JSONObject anaConfigJson = JSON.parseObject(fileContent);
			work = anaConfigJson.getString("work");
			ipLimit = anaConfigJson.getIntValue("ip_limit");
			// Values outside 100..1000 fall back to 200. A missing key reads as 0, so it also
			// becomes 200.
			if (ipLimit < 100 || ipLimit > 1000)
				ipLimit = 200;
			JSONArray applications = anaConfigJson.getJSONArray("applications");
			System.out.println("applications:\n" + applications);
			for (int i = 0; i < applications.size(); i++) {
				JSONObject appJson = applications.getJSONObject(i);
				String appName = appJson.getString("code");
				// Entries without a code are skipped. A blank or missing countType becomes "-"
				// before the table name is registered under it.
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
				// Matches by prefix: a task of YYYYMMDDHHMM selects every file whose name begins
				// with that string.
				if (name.startsWith(task))
					return true;
				return false;
			}}); 
	}
	
	public static String readAsString(File file) throws IOException {
		// FileReader decodes with the platform default charset, and characters are copied into the
		// buffer one at a time until -1.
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
