// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;

public class CleanResult {

	private Object parsedObject = null;
	private Rule matchedRule = null;

	public CleanResult(Object parsedObject, Rule matchedRule) {
		this.parsedObject = parsedObject;
		this.matchedRule = matchedRule;
	}

	public Object getParsedObject() {
		return parsedObject;
	}

	public Rule getMatchedRule() {
		return matchedRule;
	}
}
