// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;

//a failure of an array element, its component name the index
public class ArrayValidationException extends ValidationException {

	public ArrayValidationException(String errorCode, String index, Rule rule, ValidationException cause) {
		super(errorCode, index, rule, cause);
	}
}
