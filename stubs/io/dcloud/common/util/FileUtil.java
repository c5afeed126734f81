// Stand-in for the maker's runtime library (io.dcloud.common.util.FileUtil): Java-serialises objects to the app's private files (getFileStreamPath(name)).
package io.dcloud.common.util;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileUtil {
	/** Writes data (Serializable) to the private file name; a failed write leaves no file. */
	public static boolean saveData2Disk(Context context, Object data, String name) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
			out.writeObject(data);
			out.flush();
			return true;
		} catch (Exception e) {
			IOUtil.close(out);
			out = null;
			context.deleteFile(name);
			return false;
		} finally {
			IOUtil.close(out);
		}
	}

	/** The object saved under name; null when the file is missing or can't be read back. */
	public static Object readData4Disk(Context context, String name) {
		if (!context.getFileStreamPath(name).exists()) return null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(name));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			IOUtil.close(in);
		}
	}

	public static boolean deleteFile(Context context, String name) {
		return context.deleteFile(name);
	}
}
