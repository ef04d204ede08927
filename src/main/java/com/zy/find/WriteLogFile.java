package com.zy.find;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a text file in external storage, one file per name.
 */
public class WriteLogFile
{
	/**
	 * Appends one line, the time and then str, to fileName + ".txt". An I/O error is printed and
	 * swallowed.
	 */
	public static synchronized void writeFileToSD(String str, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName + ".txt");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		FileWriter writer = null;
		try {
			writer = new FileWriter(file, true);
			writer.write(time + "  " + str + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
