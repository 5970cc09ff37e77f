/*
 * Stand-in for the Siemens phone's file API, which is served nowhere: only the members the MIDlet
 * calls. A name is a file in the MIDlet's own folder, here the working directory of the run.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {
	private static final Vector files = new Vector();

	/** Opens the file for reading and writing, creating it when missing, and returns its handle. */
	public int open(String name) throws IOException {
		files.addElement(new RandomAccessFile(name, "rw"));
		return files.size() - 1;
	}

	/** Negative when the file is missing. */
	public static int exists(String name) {
		return new java.io.File(name).isFile() ? 1 : -1;
	}

	/** Returns the number of bytes read, 0 at the end of the file. */
	public int read(int handle, byte[] buf, int offset, int length) {
		try {
			int count = file(handle).read(buf, offset, length);
			return count < 0 ? 0 : count;
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public int write(int handle, byte[] buf, int offset, int length) {
		try {
			file(handle).write(buf, offset, length);
			return length;
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public int seek(int handle, int position) {
		try {
			file(handle).seek(position);
			return position;
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public int length(int handle) throws IOException {
		return (int) file(handle).length();
	}

	public void close(int handle) throws IOException {
		file(handle).close();
		files.setElementAt(null, handle);
	}

	private static RandomAccessFile file(int handle) {
		return (RandomAccessFile) files.elementAt(handle);
	}
}
