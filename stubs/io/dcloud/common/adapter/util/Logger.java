// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.Logger): logs to android.util.Log and, in a debuggable app, also to a log file on a writer thread.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.dcloud.common.util.BaseInfo;

public class Logger {
	private static ExecutorService sWriterThread;
	private static Writer sWriter;

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
		write("D", tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		d(tag, msg + "\n" + Log.getStackTraceString(t));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
		write("I", tag, msg);
	}

	public static void w(String tag, Throwable t) {
		Log.w(tag, t);
		write("W", tag, Log.getStackTraceString(t));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		write("E", tag, msg);
	}

	/** In a debuggable app, starts writing the log to files/logs/log.txt (external files dir where there is one). */
	public static synchronized void initLogger(Context context) {
		if (sWriterThread != null || context == null || !BaseInfo.ISDEBUG) return;
		File base = context.getExternalFilesDir(null);
		File dir = new File(base != null ? base : context.getFilesDir(), "logs");
		try {
			dir.mkdirs();
			sWriter = new FileWriter(new File(dir, "log.txt"), true);
			sWriterThread = Executors.newSingleThreadExecutor();
		} catch (IOException e) {
			Log.e("Logger", "initLogger", e);
		}
	}

	public static synchronized void stopWriteLogToSdCardThread() {
		if (sWriterThread == null) return;
		final Writer writer = sWriter;
		sWriterThread.execute(new Runnable() {
			public void run() {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		});
		sWriterThread.shutdown();
		sWriterThread = null;
		sWriter = null;
	}

	private static synchronized void write(final String level, final String tag, final String msg) {
		if (sWriterThread == null) return;
		final Writer writer = sWriter;
		final String line = System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg + "\n";
		sWriterThread.execute(new Runnable() {
			public void run() {
				try {
					writer.write(line);
					writer.flush();
				} catch (IOException e) {
				}
			}
		});
	}
}
