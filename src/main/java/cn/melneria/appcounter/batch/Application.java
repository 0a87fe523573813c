/*
 * Keeps one application's database settings and its counter types by counter code. count sends
 * each hit to the CounterType of its code and then to the Counter of its id, creating that Counter
 * on the id's first hit, and passes the IP on to it.
 */
package cn.melneria.appcounter.batch;

import java.util.HashMap;
import java.util.Map;

/**
 * One application of analyzer.js: its database and its counter types, keyed by counter code.
 */
public class Application {
	
	private String code;
	private String url;
	private String user;
	private String password;
	private String dbOwner;
	private Map<String, CounterType> counterTypeMap = new HashMap<String, CounterType>();
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getDbOwner() {
		return dbOwner;
	}
	public void setDbOwner(String dbOwner) {
		this.dbOwner = dbOwner;
	}
	public Map<String, CounterType> getCounterTypeMap() {
		return counterTypeMap;
	}
	
	/**
	 * put replaces any CounterType already held under the same code, and the replaced type's
	 * Counters are dropped with it.
	 */
	public void addCounterType(String countType, String tableName) {
		counterTypeMap.put(countType, new CounterType(tableName));
	}
	
	/**
	 * A hit whose counter code has no counter type is not counted.
	 */
	public void count(String ip, String counterCode, String id) {
		CounterType counterType = counterTypeMap.get(counterCode);
		if (counterType == null)
			return;
		Counter counter = counterType.getCounterMap().get(id);
		// An id gets its Counter only when its first hit arrives.
		if (counter == null) {
			counter = new Counter();
			counterType.getCounterMap().put(id, counter);
		}
		counter.add(ip);
	}
}
