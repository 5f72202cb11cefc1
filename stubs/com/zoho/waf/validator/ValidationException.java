// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.util.error.GeneralException;

//a value that fails its rule; a key holding it wraps it, naming the key as its component
public class ValidationException extends GeneralException {

	private String componentName = null;
	private CleanResult cleanResult = null;

	public ValidationException(String errorCode, String componentName, Rule rule, ValidationException cause) {
		super(errorCode, componentName == null ? errorCode : errorCode + " at " + componentName);
		this.componentName = componentName;
		this.cleanResult = new CleanResult(null, rule);
		initCause(cause);
	}

	public String getComponentName() {
		return componentName;
	}

	public CleanResult getCleanResult() {
		return cleanResult;
	}

	//the innermost ValidationException of the cause chain
	public ValidationException getRootCause() {
		return getCause() instanceof ValidationException ? ((ValidationException) getCause()).getRootCause() : this;
	}
}
