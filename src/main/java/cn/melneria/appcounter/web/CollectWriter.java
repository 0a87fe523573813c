/*
 * Buffers hits as tab-separated lines and appends them in batches, as GBK text, to the current
 * output file. Each line holds the app code, counter code, id and address, with the forwarded
 * chain after a slash. WriterManager changes the file through setFileName and empties the buffer
 * through flush at each slot change. Every method locks the writer, so concurrent requests cannot
 * interleave partial lines.
 */
package cn.melneria.appcounter.web;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectWriter {
	private static Log log = LogFactory.getLog(CollectWriter.class);
	
	private static final int RECORD_LENGTH = 40;
	private static final char SEP = '\t';
	
	private int batchSize = 400;
	private String fileName = "counter.txt";
	/**
	 * The initial capacity is sized from the default 400, because field initializers run before
	 * the constructor sets batchSize; the buffer grows as needed.
	 */
	private StringBuffer batchBuffer = new StringBuffer(batchSize * RECORD_LENGTH);
	private StringBuffer lineBuffer = new StringBuffer(RECORD_LENGTH);
	private int count = 0;
	
	public CollectWriter(int batchSize){
		this.batchSize = batchSize;
	}
	
	public synchronized void setFileName(String fileName) {
		this.fileName = fileName;
	}

	synchronized void write(String ipAddr, String xForward, String applicationCode, String counterCode, String id) {
		// Clears the reused line buffer, since delete clamps the end to the current length.
		lineBuffer.delete(0, Integer.MAX_VALUE);
		
		lineBuffer.append(field(applicationCode)).append(SEP);
		lineBuffer.append(field(counterCode)).append(SEP);
		lineBuffer.append(field(id)).append(SEP);
		lineBuffer.append(field(ipAddr));
		if(xForward != null){
			lineBuffer.append("/").append(field(xForward));
		}
		lineBuffer.append("\n");
		
		batchBuffer.append(lineBuffer);
		// With batchSize 400, calls 1 to 400 only buffer their lines; call 401 finds count at 400
		// and writes all 401 lines.
		if(count<batchSize){
			count++;
			return;
		}
		
		try {
			BufferedWriter bw  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName), true), "gbk"));
			bw.write(batchBuffer.toString());
			bw.close();
			
			// The buffer is cleared only after a successful write, so after a failure its lines
			// stay and go out with the next batch.
			batchBuffer.delete(0, Integer.MAX_VALUE);
			count = 0;
		} catch (Exception e) {
			log.error("unhandled exception!", e);
		}
		
	}
	
	/**
	 * Turns tabs and line breaks into spaces so a value cannot split fields or records; null
	 * passes through and is appended as "null".
	 */
	private static String field(String value) {
		if (value == null)
			return null;
		return value.replace(SEP, ' ').replace('\r', ' ').replace('\n', ' ');
	}
	
	/**
	 * Writes whatever is buffered, even nothing, so the file is opened in append mode and created
	 * if absent.
	 */
	synchronized void flush(){
		try {
			BufferedWriter bw  = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(fileName), true), "gbk"));
			bw.write(batchBuffer.toString());
			bw.close();
			
			batchBuffer.delete(0, Integer.MAX_VALUE);
			count = 0;
		} catch (Exception e) {
			log.error("unhandled exception!", e);
		}
	}
}
