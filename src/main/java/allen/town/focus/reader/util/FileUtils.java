/*
 * Copies one file to a path and deletes one file by path, each reporting success as a boolean
 * instead of throwing.
 */
package allen.town.focus.reader.util;

import allen.town.focus_common.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and deletes by path.
 */
public class FileUtils {

	/**
	 * Copies src to dst, creating dst's directory; false when either side fails.
	 */
	public static boolean copyFile(String src, String dst) {
		if (src == null || dst == null) {
			return false;
		}
		File target = new File(dst);
		File parent = target.getParentFile();
		// The mkdirs result is unchecked; if the directory still can't be made, opening the output
		// stream throws and the copy returns false.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			Logger.error(e, "copyFile %s -> %s", src, dst);
			return false;
		}
	}

	/**
	 * False for a null path, a missing file, or a non-empty directory, which File.delete won't
	 * remove.
	 */
	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}
}
