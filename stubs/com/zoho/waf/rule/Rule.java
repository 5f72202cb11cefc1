// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule;

import com.zoho.waf.rule.policy.Policy;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

//a rule element of a loaded policy: a <key>, a <value> or a whole policy
public class Rule {

	private Policy policy = null;
	private Element element = null;

	public Rule(Policy policy, Element element) {
		this.policy = policy;
		this.element = element;
	}

	public Policy getPolicy() {
		return policy;
	}

	public Element getElement() {
		return element;
	}

	//the element's attributes, with its <name> and <value> children under NAME and VALUE
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		NamedNodeMap attributes = element.getAttributes();
		for(int i = 0; i < attributes.getLength(); i++) {
			json.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if("name".equals(child.getNodeName()) || "value".equals(child.getNodeName())) {
				json.put(child.getNodeName().toUpperCase(), new Rule(policy, (Element) child).toJSON());
			}
		}
		return json;
	}
}
