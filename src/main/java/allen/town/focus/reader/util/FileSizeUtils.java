package allen.town.focus.reader.util;

import allen.town.focus.reader.MyApp;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Directory sizes, clearing and deleting directories, and reading a text file by Uri.
 */
public class FileSizeUtils {

	public static long getDirSize(File dir) {
		if (dir == null || !dir.exists()) {
			return 0;
		}
		if (dir.isFile()) {
			return dir.length();
		}
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += getDirSize(file);
			}
		}
		return size;
	}

	/**
	 * Bytes as B, KB, MB or GB with one decimal.
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
	}

	/**
	 * Deletes everything inside dir and dir itself.
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		clearDirectory(dir);
		return dir.delete();
	}

	/**
	 * Deletes everything inside dir and keeps dir.
	 */
	public static void clearDirectory(File dir) {
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file);
				} else {
					file.delete();
				}
			}
		}
	}

	/**
	 * The whole text behind a file or content Uri, or "" when it cannot be read.
	 */
	public static String readText(Uri uri) {
		StringBuilder builder = new StringBuilder();
		try (InputStream in = MyApp.getInstance().getContentResolver().openInputStream(uri);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append('\n');
			}
		} catch (IOException | RuntimeException e) {
			allen.town.focus_common.util.Logger.error(e, "readText %s", uri);
		}
		return builder.toString();
	}
}
