package cn.melneria.appcounter.batch;

import java.util.HashSet;
import java.util.Set;

/**
 * Counts page views and distinct IP addresses for one counter, remembering up to 1000 addresses to
 * spot repeats; once 1000 are stored, new addresses still raise ipCount but are not remembered.
 */
public class Counter {
	
	private static final int ipLimit = 1000;
	private int ipCount;
	private int pvCount;
	private Set<String> ips = new HashSet<String>();
	
	public int getIpCount() {
		return ipCount;
	}
	public int getPvCount() {
		return pvCount;
	}
	
	public void add(String ip) {
		pvCount++;
		if (ips.contains(ip)) 
			return;
		if (ips.size() < ipLimit)
			ips.add(ip);
		ipCount++;
	}
}
