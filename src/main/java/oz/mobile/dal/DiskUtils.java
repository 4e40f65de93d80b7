package oz.mobile.dal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers by path. Failures are reported by the return value, not thrown.
 */
public class DiskUtils {
	/**
	 * Returns false when the source can't be read or the destination can't be written.
	 */
	public static boolean copyFile(String sourcePath, String destPath) {
		try {
			copyStream(new FileInputStream(sourcePath), new FileOutputStream(destPath));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean deleteFile(String path) {
		return deleteFile(new File(path));
	}

	public static boolean deleteFile(File file) {
		return file.delete();
	}

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * Copies everything from in to out, then closes both, also when the copy fails.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
