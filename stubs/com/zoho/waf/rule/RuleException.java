// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule;

import com.zoho.waf.util.error.GeneralException;

//the policy or the rule asked for is not loaded
public class RuleException extends GeneralException {

	public RuleException(String errorCode, String message) {
		super(errorCode, message);
	}
}
