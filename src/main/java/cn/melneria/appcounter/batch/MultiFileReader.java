/*
 * Reads the lines of several files in sequence as one stream. Files are queued with addFile, and
 * open starts reading the first. The single shared FileIterator moves on to the next file each
 * time the current one ends, closing the finished reader. iterator throws until open has been
 * called.
 */
package cn.melneria.appcounter.batch;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiFileReader {
	
	private Iterator it = new FileIterator();
	private List files = new ArrayList();
	private boolean status;
	private BufferedReader bi;
	private int index;
	
	public Iterator iterator() {
		checkStatus();
		return it;
	}
	
	public void addFile(String fileName) {
		files.add(fileName);
	}
	
	public void open() throws FileNotFoundException {
		if (files.size() < 1)
			throw new IllegalStateException("you must add at least one file first!");
		index = 0;
		bi = new BufferedReader(new FileReader((String)files.get(index++)));
		status = true;
	}

	public void close() throws IOException {
		bi.close();
		status = false;
	}
	
	private void checkStatus() {
		if (!status) 
			throw new IllegalStateException("you must call open() first!");
	}
	
	class FileIterator implements Iterator {
		
		String line;
		
		public void remove() {}
		
		/**
		 * Each call reads a fresh line into line, so calling hasNext twice without next skips a
		 * line. index always points at the next file to open.
		 */
		public boolean hasNext() {
			try {
				while (true) {
					line = bi.readLine();
					if (line != null) 
						return true;
					else {
						bi.close();
						if (index >= files.size())
							return false;
						else 
							bi = new BufferedReader(new InputStreamReader(new FileInputStream((String)files.get(index++))));
						}
					}
			} catch(IOException ex) {
				// I/O errors are wrapped because Iterator methods cannot throw checked exceptions.
				throw new RuntimeException(ex);
			}
		}
		
		public Object next() {
			// A next with no preceding hasNext reads the line itself, and it throws when every
			// file is exhausted.
			if (line == null && !hasNext()) 
				throw new IndexOutOfBoundsException();
			String result = line;
			line = null;
			return result;
		}
	}
}
