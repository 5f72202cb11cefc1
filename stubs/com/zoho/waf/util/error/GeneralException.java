// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.util.error;

public class GeneralException extends Exception {

	private String errorCode = null;

	public GeneralException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	//the code, e.g. ERROR_INPUT_PATTERN_NOT_MATCHED
	public String getErrorCode() {
		return errorCode;
	}
}
