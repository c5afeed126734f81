// Stand-in for the maker's runtime library (io.dcloud.common.adapter.util.DownloadUtil): downloads a file over HttpURLConnection on the shared pool.
package io.dcloud.common.adapter.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.util.IOUtil;
import io.dcloud.common.util.ThreadPool;

public class DownloadUtil {
	private static final Map<Context, List<Download>> sDownloads = new WeakHashMap<Context, List<Download>>();

	/** Downloads url to dir/fileName; when done, callBack.onCallBack(1, "file://" + path) runs on the main thread. */
	public static void startRequest(Context context, String url, String mimeType, String dir, String fileName, ICallBack callBack) {
		Download d = new Download(url, new File(dir, fileName), callBack);
		synchronized (sDownloads) {
			List<Download> list = sDownloads.get(context);
			if (list == null) sDownloads.put(context, list = new ArrayList<Download>());
			list.add(d);
		}
		ThreadPool.self().addThreadTask(d);
	}

	/** Stops the downloads started with context; their callbacks don't run. */
	public static void unDownloadUtil(Context context) {
		List<Download> list;
		synchronized (sDownloads) {
			list = sDownloads.remove(context);
		}
		if (list != null) {
			for (Download d : list) d.cancelled = true;
		}
	}

	private static class Download implements Runnable {
		final String url;
		final File file;
		final ICallBack callBack;
		volatile boolean cancelled;

		Download(String url, File file, ICallBack callBack) {
			this.url = url;
			this.file = file;
			this.callBack = callBack;
		}

		public void run() {
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			boolean done = false;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				in = conn.getInputStream();
				file.getParentFile().mkdirs();
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				for (int n; !cancelled && (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
				done = !cancelled;
			} catch (Exception e) {
				Logger.e("DownloadUtil", url + ": " + e);
			} finally {
				IOUtil.close(out);
				IOUtil.close(in);
				if (conn != null) conn.disconnect();
			}
			if (!done) {
				file.delete();
				return;
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (!cancelled && callBack != null) callBack.onCallBack(1, "file://" + file.getPath());
				}
			});
		}
	}
}
