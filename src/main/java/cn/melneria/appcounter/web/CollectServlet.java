/*
 * Receives hit requests over HTTP and hands each one to the shared WriterManager, which buffers
 * hits into quarter-hour files. init reads the two output directories and an optional batch size
 * from JNDI, checks that both directories exist, initialises the manager and starts a timer that
 * moves to the next file at each slot boundary. destroy stops the timer and flushes. doGet and
 * doPost both record the app code, counter code, id and client addresses.
 */
package cn.melneria.appcounter.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectServlet extends HttpServlet {
	private static final long serialVersionUID = 1181108056531135811L;
	private static Log log = LogFactory.getLog(CollectServlet.class);
	
	/**
	 * One manager serves all servlet instances; init and destroy both act on it.
	 */
	static WriterManager manager = WriterManager.getInstance();
	
	private Timer timer;
	
	public void init() throws ServletException {
		String path0 = null;
		String path15 = null;
		int batchSize = 400;
		
		try {
			Context env = (Context) new InitialContext().lookup("java:comp/env");
			path0 = (String) env.lookup("application_counter.path0");
			path15 = (String) env.lookup("application_counter.path15");
			Integer bs = null;
			try {
				bs = (Integer) env.lookup("application_counter.batchSize");
			} catch (NameNotFoundException e) {
			}
			// A JNDI batchSize is used only when it is set and strictly between 50 and 10000;
			// otherwise it stays 400.
			if(bs != null && (bs > 50 && bs < 10000)){
				batchSize = bs;
			}
		} catch (NamingException e) {
			throw new ServletException("读取path0/path15系统设置失败！", e);
		} 
		
		if (path0 == null || path15 == null) {
			throw new ServletException("path0/path15系统设置找不到！");
		}
		
		File f = new File(path0);
		if(!f.exists())
			throw new ServletException("目录path0:" + path0 + " 不存在");
		
		f = new File(path15);
		if(!f.exists())
			throw new ServletException("目录path15:" + path15 + " 不存在");

		timer = new Timer();
		
		manager.init(path0, path15, batchSize);
		

		log.info("WriterManager init ok, current file name is " + manager.getFileName());
		
		// The first swap runs one second after the current slot ends and then every 15 minutes, so
		// each run falls just inside the next slot.
		timer.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run() {
				manager.swapFile();
			}
		}, manager.getNextStartTime() , 15 * 60 * 1000);// 15分钟
		
		log.info("Auto task per 15 minutes start ok.");
	}
	
	/**
	 * Stops the swap timer and writes the hits still buffered to the current file.
	 */
	public void destroy() {
		timer.cancel();
		manager.flush();
	}
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A single space is written before any check, so every request gets the same reply, even
		// an incomplete one.
		PrintWriter out = response.getWriter();
		out.println(" ");
		
		String applicationCode = request.getParameter("appcode");
		String counterCode = request.getParameter("cntcode");
		String id = request.getParameter("id");
		
		// Requests without appcode or id get the reply but are not recorded.
		if(applicationCode == null)
			return ;
		
		if(id == null)
			return;
		
		if(counterCode == null || "".equals(counterCode.trim()))
			counterCode = "-";
		
		String[] ips = getIps(request);
		manager.write(ips[0], ips[1], applicationCode, counterCode, id);
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	//获取客户端IP
	static String[] getIps(HttpServletRequest req) {
		String remoteAddr = req.getRemoteAddr();
		String forwarded = req.getHeader("X-Forwarded-For");
		String realIp = req.getHeader("X-Real-IP");

		String[] result = new String[2];
		if (null == realIp) {
			if (null == forwarded) {
				result[0] = remoteAddr;
				result[1] = null;
			} else {
				result[0] = remoteAddr;
				result[1] = forwarded;
			}
		} else {
			// When both headers hold the same single address, there is no chain left to keep.
			if (realIp.equals(forwarded)) {
				result[0] = realIp;
				result[1] = null;
			} else {
				result[0] = realIp;
				result[1] = forwarded == null ? null : forwarded.replace(", " + realIp, "");
			}
		}
		return result;
	}
	
}
