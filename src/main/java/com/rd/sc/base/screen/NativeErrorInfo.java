/*
 * Holds a native error number, an app result code, a message and the native source line, with a
 * toString for logging.
 */
package com.rd.sc.base.screen;

class NativeErrorInfo 
{

	public int nativeErrorNo;
	
	public int appResult; 
	
	public String errorInfo;
	
	public int nativeErrorLine;
	
	public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo){
		this(nativeErrorNo, appResult, errorInfo, 0);
		
	}
	
	public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo, int lineNumber){
		this.nativeErrorNo = nativeErrorNo;
		this.appResult = appResult;
		this.errorInfo = errorInfo;
		this.nativeErrorLine = lineNumber;
		
	}

	@Override
	public String toString() {
		return "NativeErrorInfo [nAppResult=" + appResult
				+ ", nNativeErrorNo=" + nativeErrorNo + ", strErrorInfo="
				+ errorInfo + ", nNativeErrorLine=" + nativeErrorLine + "]";
	}

	
}
