/*
 * Checks that CollectServlet's doGet turns requests into tab-separated hit lines that
 * WriterManager buffers and writes to a slot file under path0 or path15. Requests and responses
 * are Mockito mocks. WriterManager is a shared singleton that initAsTheServletDoes sets up again
 * before each test, over fresh folders. written reads back every file in both folders as GBK.
 */
package cn.melneria.appcounter.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectServletTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private CollectServlet servlet = new CollectServlet();
	
	/**
	 * Static, so the Jndi factory can return it: every InitialContext, and its java:comp/env,
	 * resolve on this one mock.
	 */
	private static Context context = mock(Context.class);
	
	/**
	 * The container's JNDI: java:comp/env is the same mocked context.
	 */
	public static class Jndi implements InitialContextFactory {
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return context;
		}
	}
	
	@Before
	public void initAsTheServletDoes() throws Exception {
		// After this init, two hits stay buffered and the third writes all three lines, as
		// writesABatchOfHitsToTheSlotFile expects.
		WriterManager.getInstance().init(tmp.newFolder("path0").getPath(), tmp.newFolder("path15").getPath(), 2);
	}
	
	private static HttpServletRequest request(String appcode, String cntcode, String id, String realIp, String forwarded) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getParameter("appcode")).thenReturn(appcode);
		when(req.getParameter("cntcode")).thenReturn(cntcode);
		when(req.getParameter("id")).thenReturn(id);
		when(req.getRemoteAddr()).thenReturn("127.0.0.1");
		when(req.getHeader("X-Real-IP")).thenReturn(realIp);
		when(req.getHeader("X-Forwarded-For")).thenReturn(forwarded);
		return req;
	}
	
	private void hit(String appcode, String cntcode, String id) throws Exception {
		HttpServletResponse resp = mock(HttpServletResponse.class);
		when(resp.getWriter()).thenReturn(new PrintWriter(new StringWriter()));
		servlet.doGet(request(appcode, cntcode, id, null, null), resp);
	}
	
	/**
	 * The lines of the one slot file, in path0 or path15.
	 */
	private List<String> written() throws Exception {
		List<String> lines = new ArrayList<String>();
		// The root holds only the two folders created in initAsTheServletDoes.
		for (File dir : tmp.getRoot().listFiles())
			for (File f : dir.listFiles())
				lines.addAll(Files.readAllLines(f.toPath(), Charset.forName("GBK")));
		return lines;
	}
	
	@Test
	public void writesABatchOfHitsToTheSlotFile() throws Exception {
		hit("APP", "CNT", "1");
		hit("APP", "CNT", "2");
		assertEquals(Collections.emptyList(), written());
		hit("APP", "CNT", "3");
		assertEquals(3, written().size());
		assertEquals("APP\tCNT\t3\t127.0.0.1", written().get(2));
	}
	
	@Test
	public void startsWithoutABatchSizeAndWritesTheBufferedHitsWhenStopped() throws Exception {
		when(context.lookup("java:comp/env")).thenReturn(context);
		when(context.lookup("application_counter.path0")).thenReturn(tmp.getRoot() + "/path0");
		when(context.lookup("application_counter.path15")).thenReturn(tmp.getRoot() + "/path15");
		// With no batchSize entry, init must still succeed: three hits stay buffered, and destroy
		// writes them out.
		when(context.lookup("application_counter.batchSize")).thenThrow(new NameNotFoundException());
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
		servlet.init();
		hit("APP", "CNT", "1");
		hit("APP", "CNT", "2");
		hit("APP", "CNT", "3");
		assertEquals(Collections.emptyList(), written());
		servlet.destroy();
		assertEquals(3, written().size());
	}
	
	@Test
	public void dropsHitsWithoutAppcodeOrIdAndKeepsEachLineWhole() throws Exception {
		hit(null, "CNT", "1");
		hit("APP", "CNT", null);
		// Null appcode or null id drops the hit, and a blank cntcode is written as "-". The tab
		// and the CR and LF become spaces, so each hit stays one line of four tab-separated
		// fields. swapFile writes out the two buffered lines.
		hit("APP", " ", "1");
		hit("APP", "C\tN", "1\r\n2");
		WriterManager.getInstance().swapFile();
		assertEquals(2, written().size());
		assertEquals("APP\t-\t1\t127.0.0.1", written().get(0));
		assertEquals("APP\tC N\t1  2\t127.0.0.1", written().get(1));
	}
	
	@Test
	public void takesTheIpFromRealIpAndForwardedHeaders() {
		assertArrayEquals(new String[] { "127.0.0.1", null }, CollectServlet.getIps(request("A", "C", "1", null, null)));
		assertArrayEquals(new String[] { "127.0.0.1", "1.1.1.1" }, CollectServlet.getIps(request("A", "C", "1", null, "1.1.1.1")));
		assertArrayEquals(new String[] { "2.2.2.2", null }, CollectServlet.getIps(request("A", "C", "1", "2.2.2.2", "2.2.2.2")));
		assertArrayEquals(new String[] { "2.2.2.2", "1.1.1.1" }, CollectServlet.getIps(request("A", "C", "1", "2.2.2.2", "1.1.1.1, 2.2.2.2")));
		assertArrayEquals(new String[] { "[2001:db8::1]", "1.1.1.1" },
				CollectServlet.getIps(request("A", "C", "1", "[2001:db8::1]", "1.1.1.1, [2001:db8::1]")));
	}
}
