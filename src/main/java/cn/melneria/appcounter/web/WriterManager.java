/*
 * Splits each day into 96 quarter-hour slots and picks the output file for the current time,
 * alternating between two directories. init sets the directories, builds today's slot table and
 * creates the single CollectWriter on the current slot's file; write and flush need init to have
 * run first. swapFile, called by the servlet's timer, flushes the writer and points it at the new
 * slot's file, and it rebuilds the table once the day's last slot has ended.
 */
package cn.melneria.appcounter.web;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WriterManager {
	private static Log log = LogFactory.getLog(WriterManager.class);
	
	private static final WriterManager INSTANCE = new WriterManager();
	/**
	 * A slot's file name is its directory plus its start time as yyyyMMddHHmm.
	 */
	private static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmm");
	private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	/**
	 * Replaced by init; each slot copies its directory when the table is built, so init sets these
	 * before building the table.
	 */
	private static String PATH_0 = "/data/appuser/";
	private static String PATH_15 = "/home/appuser/";
	
	private WriterManager(){}
	private CollectWriter writer = null;
	
	public static WriterManager getInstance(){
		return INSTANCE;
	}
	
	public void write(String ipAddr, String xForward, String applicationCode, String counterCode, String id) {
		writer.write(ipAddr, xForward, applicationCode, counterCode, id);
	}
	
	
	/**
	 * 96 slots of 15 minutes cover one day.
	 */
	private FileItem[] timeTable = new FileItem[96];
	
	public synchronized void init(String path0, String path15, int batchSize){
		PATH_0 = path0 + File.separator;
		PATH_15 = path15 + File.separator;
		
		initTimeTable();
		
		CollectWriter aWriter = new CollectWriter(batchSize);
		aWriter.setFileName(getFileName());
		writer = aWriter;
	}
	
	void initTimeTable(){
		String today = dayFormat.format(new Date());
		
		timeTable[0] = new FileItem();
		try {
			// Slot 0 runs from 00:00:01.000 to 00:15:00.999, and slot i starts 15·i minutes later,
			// so slot 1 runs from 00:15:01.000 to 00:30:00.999 and its file name ends in 0015.
			timeTable[0].startTime = timeFormat.parse(today + "000001000");
			timeTable[0].endTime = timeFormat.parse(today + "001500999");
		} catch (ParseException e) {
			log.error("unhandled exception!", e);
		}
		timeTable[0].dir = PATH_0;
		
		
		for(int i=0;i< timeTable.length-1;i++){
			timeTable[i+1] = new FileItem();
			timeTable[i+1].startTime = new Date(timeTable[i].startTime.getTime() + 15 * 60 * 1000);
			timeTable[i+1].endTime = new Date(timeTable[i].endTime.getTime() + 15 * 60 * 1000);
			
			// Slot 0 and every even slot go to PATH_0; odd slots go to PATH_15.
			if(i%2 == 0){
				timeTable[i+1].dir = PATH_15;
			}else{
				timeTable[i+1].dir = PATH_0;
			}
		}
	}
	
	public synchronized void swapFile(){
		// The timer fires one second after each slot ends, so the run after slot 95 ends, at
		// 00:00:00.999 of the next day, rebuilds the table for the new date before the file name
		// is chosen.
		if(new Date().compareTo(timeTable[timeTable.length-1].endTime)>0 ){//一天后重新构建
			initTimeTable();
		}
		
		// Flushing before the file name changes sends the buffered hits to the outgoing file.
		writer.flush();
		writer.setFileName(getFileName());
	}
	
	synchronized void flush(){
		writer.flush();
	}
	
	public String getFileName(){
		Date now = new Date();
		
		String result = null;
		
		for(int i=0;i< timeTable.length;i++){
			// The bounds are exclusive, so an instant on a slot's .999 end or the next slot's .000
			// start matches nothing; one retry after 50 ms covers that case, and null is returned
			// if the retry also misses.
			if(now.compareTo(timeTable[i].startTime)>0 && now.compareTo(timeTable[i].endTime)<0)
			{
				result = timeTable[i].getFileName();
				break;
			}
		}

		if(result == null){//正好落在时段边界上时稍后重试
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				log.error("", e);
			}
			
			now = new Date();
			
			for(int i=0;i< timeTable.length;i++){
				if(now.compareTo(timeTable[i].startTime)>0 && now.compareTo(timeTable[i].endTime)<0)
				{
					result = timeTable[i].getFileName();
					break;
				}
			}
		}
		return result;
	}
	
	public Date getNextStartTime(){
		Date now = new Date();
		
		Date result = null;
		
		for(int i=0;i< timeTable.length;i++){
			if(now.compareTo(timeTable[i].startTime)>0 && now.compareTo(timeTable[i].endTime)<0)
			{
				// Returns one second past the current slot's end; at 10:07, the slot ending
				// 10:15:00.999 gives 10:15:01.999.
				result = new Date(timeTable[i].endTime.getTime() + 1000);
				break;
			}
		}

		if(result == null){//正好落在时段边界上时稍后重试
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				log.error("", e);
			}
			
			now = new Date();
			for(int i=0;i< timeTable.length;i++){
				if(now.compareTo(timeTable[i].startTime)>0 && now.compareTo(timeTable[i].endTime)<0)
				{
					result = new Date(timeTable[i].endTime.getTime() + 1000);
					break;
				}
			}
		}
		return result;
	}
	
	public static class FileItem{
		Date startTime;
		Date endTime;
		String dir;

		public String getFileName(){
			StringBuffer buf = new StringBuffer(dir);
			buf.append(fileNameFormat.format(startTime));
			return buf.toString();
		}
	}
}
