/*
 * A RemoteException that carries an integer error code, -1 unless given, plus a message and an
 * optional cause set through initCause.
 */
package com.rd.sc.base.utils;

import android.os.RemoteException;

public class RecorderException extends RemoteException {
	private int errorCode = -1;
	public int getErrorCode() {
		return errorCode;
	}

	public RecorderException(int errorCode, String msg, Throwable err) {
		super(msg);
		this.errorCode = errorCode;
		initCause(err);
	}

	public RecorderException(int errorCode, String msg) {
		this(errorCode, msg, null);
	}
}
