/*
 * Installs the VideoCap helper binary from the app assets into the app files directory. It skips
 * the copy when the installed file already matches the asset by length and MD5. The md5 overloads
 * hash a file or a stream into lowercase hex, and return null when hashing fails.
 */
package com.rd.sc.base.utils;

import android.content.Context;

import com.rd.lib.utils.CoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {

	public static int copyVideoCap(Context context) throws IOException {
		// All the work below runs only when CoreUtils.hasL() is false; otherwise nothing is copied
		// and 1 is returned.
		if (!CoreUtils.hasL()) {
			File destFile = new File(context.getFilesDir().getAbsolutePath(), "VideoCap");

			InputStream is = context.getAssets().open("VideoCap" + SysUtil.getApiLevel(true));
			if (destFile.exists()) {
				// md5(is) reads the asset stream to its end, which is why a fresh stream is opened
				// before copying; the reopened asset is named with getEncoderApiLevel().
				if (destFile.length() == is.available() && md5(destFile).equals(md5(is))) {
					Logger.debug("FileUtil", "screenCap file exists");
					is.close();
					// A return of 0 means the installed binary was already current, and 1 means it
					// was written or no work was done.
					return 0;
				} else {
					Logger.debug("FileUtil", "screenCap file will update");
					destFile.delete();
					destFile = new File(context.getFilesDir().getAbsolutePath(), "VideoCap");
					is.close();
					is = context.getAssets().open("VideoCap" + SysUtil.getEncoderApiLevel());
				}
			}
			try {
				Logger.debug("FileUtil", "screenCap file updated");
				FileOutputStream fos = new FileOutputStream(destFile);
				int length = 0;
				byte[] buffer = new byte[1024];
				while ((length = is.read(buffer)) > 0) {
					fos.write(buffer, 0, length);
				}
				fos.flush();
				is.close();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return 1;
	}

	public static String md5(File file) throws FileNotFoundException {
		FileInputStream stream = new FileInputStream(file);

		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int length;
			while ((length = stream.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			// BigInteger.toString(16) drops leading zeros, so a digest starting with byte 0x0a
			// gives a string beginning "a" that can be shorter than 32 characters; both overloads
			// convert the same way, so their results compare consistently.
			return new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}

		return null;
	}

	public static String md5(InputStream inStream) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int length;
			while ((length = inStream.read(buffer)) != -1) {
				digest.update(buffer, 0, length);
			}
			return new BigInteger(1, digest.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
