/*
 * Checks the reading and counting rules. MultiFileReader must be given files and then opened
 * before it yields, as one iterator, every line of those files in the order they were added.
 * Counter must count every visit and each IP it has not seen yet.
 */
package cn.melneria.appcounter.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CountingRulesTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private String file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}
	
	@Test
	public void readsTheLinesOfEveryFileInOrder() throws Exception {
		MultiFileReader mr = new MultiFileReader();
		mr.addFile(file("a", "1\n2\n"));
		// An empty file adds no lines and does not end the iteration early.
		mr.addFile(file("b", ""));
		mr.addFile(file("c", "3\n"));
		mr.open();
		Iterator it = mr.iterator();
		StringBuffer lines = new StringBuffer();
		// The lines come without terminators, so the three lines join to "123".
		while (it.hasNext())
			lines.append(it.next());
		mr.close();
		assertEquals("123", lines.toString());
	}
	
	@Test
	public void refusesOpenWithoutFileAndIteratorBeforeOpen() throws Exception {
		MultiFileReader mr = new MultiFileReader();
		// open with no file added throws IllegalStateException, and so does iterator once a file
		// is added but before open.
		try {
			mr.open();
			fail();
		} catch (IllegalStateException expected) {
		}
		mr.addFile(file("a", "1\n"));
		try {
			mr.iterator();
			fail();
		} catch (IllegalStateException expected) {
		}
	}
	
	@Test
	public void countsEveryVisitAndEachNewIpOnceUpToAThousandIps() {
		Counter counter = new Counter();
		counter.add("a");
		counter.add("a");
		counter.add("b");
		assertEquals(3, counter.getPvCount());
		assertEquals(2, counter.getIpCount());
		for (int i = 0; i < 1000; i++)
			counter.add("ip" + i);
		// 1000 ips are remembered, so the last two new ones count again on each visit
		counter.add("ip999");
		counter.add("a");
		// pv is 3 + 1000 + 2 = 1005. ip is 2 + 1000 + 1 for ip999, while a, one of the first
		// thousand, adds nothing, which gives 1003.
		assertEquals(1005, counter.getPvCount());
		assertEquals(1003, counter.getIpCount());
	}
}
