/*
 * Empties a folder by deleting each child through FileUtils.delete, and keeps the folder itself.
 */
package io.dcloud.appstream;

import java.io.File;

import io.dcloud.qapp.log.FileUtils;

/**
 * 文件夹整理：启动时清掉之前运行留下的文件（如识图时保存的图片）。
 */
public class FileHelper {

	/** 删除文件夹里的文件和子文件夹，文件夹本身保留；不存在时什么也不做。 */
	public static void processDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			FileUtils.delete(file.getPath());
		}
	}
}
