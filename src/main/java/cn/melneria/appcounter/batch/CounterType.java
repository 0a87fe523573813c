package cn.melneria.appcounter.batch;

import java.util.HashMap;
import java.util.Map;

/**
 * One counter code of an application: the table its counts go to, and one Counter per id.
 */
public class CounterType {
	
	private String tableName;
	private Map<String, Counter> counterMap = new HashMap<String, Counter>();
	
	public CounterType(String tableName) {
		this.tableName = tableName;
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public Map<String, Counter> getCounterMap() {
		return counterMap;
	}
}
