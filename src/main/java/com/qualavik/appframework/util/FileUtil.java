/*
 * Static helpers for files and streams: existence and path checks, whole reads from a file, an
 * asset or a URL through readStream, stream-to-file copies, a CRC, loading a Parcel bundle, and
 * close calls. The read and close helpers report failure as null or false, or swallow it, rather
 * than throwing.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

/**
 * 파일 관련 유틸리티
 */
public class FileUtil {

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	/**
	 * 하위 폴더까지 만든다. 폴더가 이미 있어도 true.
	 */
	public static boolean makeDirectory(String path) {
		File dir = new File(path);
		// mkdirs returns false when the folder already exists, so its result is ignored and
		// isDirectory decides.
		dir.mkdirs();
		return dir.isDirectory();
	}

	/**
	 * "/a/b/c.txt" 에서 "/a/b" 를 반환. 폴더가 없으면 "".
	 */
	public static String extractFilePath(String filename) {
		int pos = filename.lastIndexOf('/');
		// "c.txt" has no slash and yields "". "/c.txt" also yields "", since its slash is at index
		// 0.
		return pos == -1 ? "" : filename.substring(0, pos);
	}

	/**
	 * "c.jpg" 에서 ".jpg" 를 반환. 확장자가 없으면 defExt.
	 */
	public static String extractFileExt(String filename, String defExt) {
		int pos = filename.lastIndexOf('.');
		// A dot before the last slash belongs to a folder: "/a.b/c" has its dot at 2 and its slash
		// at 4, so defExt is returned.
		if (pos == -1 || pos < filename.lastIndexOf('/'))
			return defExt;
		return filename.substring(pos);
	}

	public static long getFileSize(String filename) {
		return new File(filename).length();
	}

	/**
	 * 파일 전체를 읽는다. 읽을 수 없으면 null.
	 */
	public static byte[] readFromFile(String filename) {
		FileInputStream is = null;
		try {
			is = new FileInputStream(filename);
			return readStream(is);
		} catch (Throwable e) {
			return null;
		} finally {
			safeCloseInputStream(is);
		}
	}

	/**
	 * 스트림을 끝까지 파일로 저장하고 스트림을 닫는다.
	 */
	public static boolean saveStreamToFile(InputStream is, String filename) {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(filename);
			byte[] buf = new byte[8192];
			int read;
			while ((read = is.read(buf)) != -1) {
				os.write(buf, 0, read);
			}
			os.close();
			// Set to null after an explicit close, so the finally block does not close it again.
			// The input stream is always closed there, even though the caller opened it.
			os = null;
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		} finally {
			safeCloseOutputStream(os);
			safeCloseInputStream(is);
		}
	}

	public static String getStringFromAssets(Context context, String filename) {
		InputStream is = null;
		try {
			is = context.getAssets().open(filename);
			// Decodes as UTF-8. Any failure, including a missing asset, yields null.
			return new String(readStream(is), "UTF-8");
		} catch (Throwable e) {
			return null;
		} finally {
			safeCloseInputStream(is);
		}
	}

	public static String getStringFromUrl(String url) {
		InputStream is = null;
		try {
			is = new URL(url).openStream();
			return new String(readStream(is), "UTF-8");
		} catch (Throwable e) {
			return null;
		} finally {
			safeCloseInputStream(is);
		}
	}

	/**
	 * Buffers everything up to end of stream in memory, in 8 KB chunks. It does not close the
	 * stream; callers do.
	 */
	static byte[] readStream(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int read;
		while ((read = is.read(buf)) != -1) {
			bos.write(buf, 0, read);
		}
		return bos.toByteArray();
	}

	/**
	 * data[offset, offset+length) 의 CRC32 값을 4바이트(big endian)로 반환
	 */
	public static byte[] getCRC(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		long value = crc.getValue();
		// Splits the 32-bit value big-endian, e.g. 0x1A2B3C4D gives bytes 1A, 2B, 3C, 4D. Each
		// cast keeps the low 8 bits of its shift.
		return new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
	}

	/**
	 * Parcel 로 저장된 Bundle 파일을 읽는다. 읽을 수 없으면 null.
	 */
	public static Bundle readBundleFromFile(ClassLoader loader, String filename) {
		byte[] data = readFromFile(filename);
		if (data == null)
			return null;
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is reset before
			// readBundle.
			parcel.setDataPosition(0);
			return parcel.readBundle(loader);
		} catch (Throwable e) {
			return null;
		} finally {
			// Recycled on every path, including a malformed file.
			parcel.recycle();
		}
	}

	/**
	 * 파일과 AtomicFile 이 옆에 두는 백업 파일을 함께 지운다.
	 */
	public static void deleteFileWthBackup(String filename) {
		// AtomicFile.delete removes both the file and its ".bak" backup.
		new AtomicFile(new File(filename)).delete();
	}

	public static void safeCloseInputStream(InputStream is) {
		try {
			if (is != null) is.close();
		} catch (Throwable e) {
		}
	}

	public static void safeCloseOutputStream(OutputStream os) {
		try {
			if (os != null) os.close();
		} catch (Throwable e) {
		}
	}

	public static void safeCloseZipFile(ZipFile zipFile) {
		try {
			if (zipFile != null) zipFile.close();
		} catch (Throwable e) {
		}
	}
}
