// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule.policy;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

//the json policies of one configuration and its void.value.list
public class Policy {

	final Map<String, Element> policies = new HashMap<>();
	String voidValueList = "";

	public Element getPolicy(String tag, String name) {
		return policies.get(tag + "/" + name);
	}

	public String getVoidValueList() {
		return voidValueList;
	}
}
