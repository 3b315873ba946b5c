package com.rd.sc.base.utils;

import android.os.RemoteException;

public class RecorderException extends RemoteException {
	private int errorCode = -1;
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * The error code is stored as given. The cause may be null.
	 */
	public RecorderException(int error_code, String msg, Throwable err) {
		super(msg);
		this.errorCode = error_code;
		initCause(err);
	}

	public RecorderException(int error_code, String msg) {
		this(error_code, msg, null);
	}
}
