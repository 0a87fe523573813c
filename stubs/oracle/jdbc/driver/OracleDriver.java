/*
 * Stand-in for the Oracle JDBC driver: no Oracle driver or server can be had here. It accepts
 * jdbc:oracle: URLs and hands on to HSQLDB in its Oracle syntax mode. The data of each URL lives
 * in HSQLDB files under oracle-data/ in the working directory; a new database gets the tables of
 * oracle.sql.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import org.hsqldb.jdbc.JDBCDriver;

public class OracleDriver extends JDBCDriver {
	
	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:");
	}
	
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String path = "oracle-data/" + url.substring(url.indexOf('@') + 1).replaceAll("\\W", "_");
		boolean created = !new File(path + ".properties").exists();
		Connection con = JDBCDriver.getConnection("jdbc:hsqldb:file:" + path + ";sql.syntax_ora=true;shutdown=true", info);
		if (created) {
			InputStream in = OracleDriver.class.getResourceAsStream("/oracle.sql");
			Scanner sql = new Scanner(in, "UTF-8").useDelimiter(";");
			Statement stmt = con.createStatement();
			while (sql.hasNext()) {
				String s = sql.next().trim();
				if (s.length() > 0)
					stmt.execute(s);
			}
			stmt.close();
			sql.close();
		}
		return (Connection) wrap(con, Connection.class);
	}
	
	static Object wrap(Object target, Class type) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class[] { type }, new PassThrough(target));
	}
	
	/**
	 * Passes every call on to HSQLDB, and makes its prepared statements OraclePreparedStatement.
	 */
	static class PassThrough implements InvocationHandler {
		
		private Object target;
		
		PassThrough(Object target) {
			this.target = target;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getName().equals("setExecuteBatch"))
				return null;
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (method.getName().equals("prepareStatement"))
				return wrap(result, OraclePreparedStatement.class);
			return result;
		}
	}
}
