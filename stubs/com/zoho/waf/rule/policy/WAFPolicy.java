// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule.policy;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WAFPolicy {

	private static final Map<String, Policy> POLICIES = new ConcurrentHashMap<>();

	//parses the ", "-joined policy files into one policy registered under the name
	public static void init(String name, String paths) throws Exception {
		Policy policy = new Policy();
		for(String path : paths.split(", ")) {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
			for(String tag : new String[] {"jsonobject-policy", "jsonarray-policy", "configuration"}) {
				NodeList nodes = document.getElementsByTagName(tag);
				for(int i = 0; i < nodes.getLength(); i++) {
					Element element = (Element) nodes.item(i);
					if(!"configuration".equals(tag)) {
						policy.policies.put(tag + "/" + element.getAttribute("name"), element);
					}
					else if("void.value.list".equals(element.getAttribute("name"))) {
						policy.voidValueList = element.getAttribute("value");
					}
				}
			}
		}
		POLICIES.put(name, policy);
	}

	public static Policy getRootConfig(String name) {
		return POLICIES.get(name);
	}
}
