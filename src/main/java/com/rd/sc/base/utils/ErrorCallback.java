/*
 * Receives an integer error code from NativeUtil after the encoder is stopped.
 */
package com.rd.sc.base.utils;

public interface ErrorCallback {

	void onError(int code);
}
