/*
 * an unchecked exception that records why a validation failed; the error code, which is also the
 * message, the parameter name and its rule are fixed at construction, while the json trace is
 * attached later through its setter
 */
package com.adventnet.iam.security;

import java.util.List;

import org.json.JSONObject;

public class IAMSecurityException extends RuntimeException {

	private String errorCode = null;
	private String parameterName = null;
	private ParameterRule parameterRule = null;
	/**
	 * stays null until setJsonExceptionTrace is called, so readers of the trace must allow for
	 * null
	 */
	private List<JSONObject> jsonExceptionTrace = null;

	public IAMSecurityException(String errorCode, String parameterName, ParameterRule parameterRule) {
		super(errorCode);
		this.errorCode = errorCode;
		this.parameterName = parameterName;
		this.parameterRule = parameterRule;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getParameterName() {
		return parameterName;
	}

	public ParameterRule getParameterRule() {
		return parameterRule;
	}

	//the keys and indexes from the outermost value to the one that failed
	public void setJsonExceptionTrace(List<JSONObject> jsonExceptionTrace) {
		this.jsonExceptionTrace = jsonExceptionTrace;
	}

	public List<JSONObject> getJsonExceptionTrace() {
		return jsonExceptionTrace;
	}
}
