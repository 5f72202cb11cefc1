// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.validator;

import com.zoho.waf.util.error.GeneralException;

//the input is not the json the rule expects
public class ParseException extends GeneralException {

	public ParseException(String errorCode, String message) {
		super(errorCode, message);
	}
}
