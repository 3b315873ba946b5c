/*
 * System helpers for display rotation, a floored SDK level, and API-level buckets that pick native
 * libraries and assets. They also control the VideoCap binary in the app files directory through a
 * root shell. Root commands go through su after an isRooted probe, and a native process lookup
 * finds or kills VideoCap by its path.
 */
package com.rd.sc.base.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SysUtil {
	public static int getDisplayRotation(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}

	public static int getSdkVersion() {
		int ver = 0;
		try {
			ver = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			Logger.debug("sys_util", e.getMessage());
		}

		// Floors the result at JELLY_BEAN (16), so an older device reports 16.
		return Math.max(ver, Build.VERSION_CODES.JELLY_BEAN);
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	
	public static int getEncoderApiLevel() {
		return getApiLevel(false);
	}

	/**
	 * Maps 22 to 21 and 20 to 19, then caps the level at 21 for video or 23 otherwise; SDK 25
	 * gives 21 for video and 23 for the encoder.
	 */
	public static int getApiLevel(boolean video) {
		int ver = getSdkVersion();
		int max = video ? 21 : 23;
		if (ver == 22) {
			ver = 21;
		}
		if (ver == 20) {
			ver = 19;
		}
		if (ver > max) {
			ver = max;
		}
		return ver;
	}

	public static boolean isRooted() {
		// True only when su runs and exits with 0; any exception, such as su being absent, gives
		// false.
		boolean retval = true;
		Process pro = null;

		try {
			pro = Runtime.getRuntime().exec("su");
			DataOutputStream dos = new DataOutputStream(pro.getOutputStream());
			dos.writeBytes("echo hello\n");
			dos.writeBytes("exit\n");
			dos.flush();

			pro.waitFor();
			if (0 != pro.exitValue()) {
				retval = false;
			}
		} catch (Exception e) {
			retval = false;
		}

		finally {
			if (pro != null) {
				pro.destroy();
			}
		}

		return retval;
	}

	public static Process startVideoCapProcess(Context context) throws IOException {
		String exe = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(exe));
		return execAsRoot(cmd);
	}

	public static boolean isVideoCapRunning(Context context) {
		String exe = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
		int pid = NativeUtil.isProcessExisting(exe);
		// A pid of 0 from the native lookup means VideoCap is not running.
		return pid != 0;
	}

	public static void killVideoCap(Context context) {
		String exe = context.getFilesDir().getAbsolutePath() + File.separator + "VideoCap";
		int pid = NativeUtil.isProcessExisting(exe);
		if (pid == 0) {
			return;
		}

		Process pro = null;
		// Failures while killing are swallowed, and the su process is destroyed either way.
		try {
			pro = Runtime.getRuntime().exec("su");
			PrintStream out = new PrintStream(new BufferedOutputStream(pro.getOutputStream(), 8192));
			out.println("kill " + pid);
			out.println("exit");
			out.flush();
			pro.waitFor();
		} catch (Exception e) {
		} finally {
			if (pro != null) {
				pro.destroy();
				pro = null;
			}
		}
	}

	public static Process execAsRoot(List<String> cmd) throws IOException {
		// Runs a separate su probe first and returns null when it fails.
		if (!isRooted()) {
			return null;
		}

		Process pro = Runtime.getRuntime().exec("su");
		try {
			PrintStream out = new PrintStream(new BufferedOutputStream(pro.getOutputStream(), 8192));
			// Makes the first command element executable, then runs the whole command joined by
			// spaces; the su process is returned without waiting, so the caller owns it.
			out.println("chmod 755 " + cmd.get(0));
			out.println(TextUtils.join(" ", cmd));
			out.flush();
		} catch (Exception e) {
			return null;
		}
		return pro;
	}

}
