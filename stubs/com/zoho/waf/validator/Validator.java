// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.validator;

import com.zoho.waf.rule.JSONArrayRule;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

//validates a json text against a <jsonobject-policy> or <jsonarray-policy> of a loaded policy
public class Validator {

	public static CleanResult validateObject(String input, Rule rule) throws ValidationException, RuleException, ParseException {
		Object parsed = null;
		try {
			parsed = rule instanceof JSONArrayRule ? new JSONArray(input) : new JSONObject(input);
		} catch(JSONException e) {
			throw new ParseException("ERROR_INPUT_JSON_PARSE_EXCEPTION", e.getMessage());
		}
		validatePolicy(parsed, rule);
		return new CleanResult(parsed, rule);
	}

	private static void validatePolicy(Object json, Rule rule) throws ValidationException, RuleException {
		if(rule.getPolicy() == null) {
			throw new RuleException("ERROR_POLICY_NOT_FOUND", "no policy is loaded under that name");
		}
		boolean isArray = rule instanceof JSONArrayRule;
		if(rule.getElement() == null) {
			throw new RuleException(isArray ? "ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND" : "ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND", "no json policy of that name");
		}
		Element rules = children(rule.getElement(), isArray ? "jsonarray" : "jsonobject").get(0);
		if(isArray) {
			validateIndexes((JSONArray) json, rule, children(rules, "value"));
		}
		else {
			validateKeys((JSONObject) json, rule, children(rules, "key"));
		}
	}

	//a key matches the <key> of its name, else one whose <name regex> matches it
	private static void validateKeys(JSONObject json, Rule policyRule, List<Element> keys) throws ValidationException, RuleException {
		Map<Element, Integer> occurrences = new HashMap<>();
		for(String name : json.keySet()) {
			Element key = null;
			for(Element candidate : keys) {
				List<Element> nameRule = children(candidate, "name");
				if(name.equals(candidate.getAttribute("name")) || key == null && !nameRule.isEmpty() && Pattern.matches(nameRule.get(0).getAttribute("regex"), name)) {
					key = candidate;
				}
			}
			if(key == null) {
				throw new ValidationException("ERROR_INPUT_JSON_KEY_NOT_ALLOWED", name, policyRule, null);
			}
			Rule keyRule = new Rule(policyRule.getPolicy(), key);
			List<Element> value = children(key, "value");
			if(!value.isEmpty() && occurrences.merge(key, 1, Integer::sum) > number(key, "limit", Integer.MAX_VALUE)) {
				throw new ValidationException("ERROR_INPUT_LIMIT_MAX", name, keyRule, null);
			}
			validate(json.get(name), value.isEmpty() ? keyRule : new Rule(policyRule.getPolicy(), value.get(0)), name, keyRule, false);
		}
		for(Element key : keys) {
			String name = key.getAttribute("name");
			if(!name.isEmpty() && !json.has(name) && number(key, "min-occurrence", 1) > 0) {
				throw new ValidationException("ERROR_INPUT_OCCURRENCE_MIN", name, new Rule(policyRule.getPolicy(), key), null);
			}
		}
	}

	//element i matches the <value index="i">, else the <value> without index
	private static void validateIndexes(JSONArray json, Rule policyRule, List<Element> values) throws ValidationException, RuleException {
		for(int i = 0; i < json.length(); i++) {
			String index = String.valueOf(i);
			Element value = null;
			for(Element candidate : values) {
				if(index.equals(candidate.getAttribute("index")) || value == null && !candidate.hasAttribute("index")) {
					value = candidate;
				}
			}
			if(value == null) {
				throw new ArrayValidationException("ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND", index, policyRule, null);
			}
			Rule valueRule = new Rule(policyRule.getPolicy(), value);
			validate(json.get(i), valueRule, index, valueRule, true);
		}
	}

	//a failure of the value is wrapped by the key or index holding it
	private static void validate(Object value, Rule valueRule, String component, Rule componentRule, boolean isIndex) throws ValidationException, RuleException {
		try {
			validateValue(value, valueRule);
		} catch(ValidationException e) {
			throw isIndex ? new ArrayValidationException(e.getErrorCode(), component, componentRule, e) : new ValidationException(e.getErrorCode(), component, componentRule, e);
		}
	}

	private static void validateValue(Object value, Rule rule) throws ValidationException, RuleException {
		Element element = rule.getElement();
		String type = element.getAttribute("type");
		String voidValue = value == JSONObject.NULL ? "value.null" : "".equals(value) ? "value.empty"
				: value instanceof JSONObject && ((JSONObject) value).isEmpty() ? "jsonobject.empty"
				: value instanceof JSONArray && ((JSONArray) value).isEmpty() ? "jsonarray.empty" : null;
		String voidValueList = element.hasAttribute("_c_void_value_list") ? element.getAttribute("_c_void_value_list") : rule.getPolicy().getVoidValueList();
		if(voidValue != null && Arrays.asList(voidValueList.split(", ")).contains(voidValue)) {
			if("false".equals(element.getAttribute("_c_allow_void"))) {
				throw new ValidationException("ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED", null, rule, null);
			}
			return;
		}
		if("JSONObject".equals(type) || "JSONArray".equals(type)) {
			if(!type.equals(value.getClass().getSimpleName())) {
				throw new ValidationException("ERROR_INPUT_TYPE_NOT_MATCHED", null, rule, null);
			}
			//_c_array_size is min-max
			String[] size = element.getAttribute("_c_array_size").split("-");
			if(value instanceof JSONArray && (((JSONArray) value).length() < Integer.parseInt(size[0]) || ((JSONArray) value).length() > Integer.parseInt(size[size.length - 1]))) {
				throw new ValidationException("ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE", null, rule, null);
			}
			if(element.hasAttribute("policy")) {
				String policy = element.getAttribute("policy");
				validatePolicy(value, value instanceof JSONArray ? new JSONArrayRule(rule.getPolicy(), policy) : new JSONObjectRule(rule.getPolicy(), policy));
			}
			return;
		}
		String text = String.valueOf(value);
		try {
			switch(type) {
			case "int": Integer.parseInt(text); return;
			case "long": Long.parseLong(text); return;
			case "double": Double.parseDouble(text); return;
			case "float": Float.parseFloat(text); return;
			case "boolean":
				if(!text.matches("true|false")) {
					throw new NumberFormatException(text);
				}
				return;
			}
		} catch(NumberFormatException e) {
			throw new ValidationException("ERROR_INPUT_TYPE_NOT_MATCHED", null, rule, null);
		}
		if(element.hasAttribute("regex") && !Pattern.matches(element.getAttribute("regex"), text)) {
			throw new ValidationException("ERROR_INPUT_PATTERN_NOT_MATCHED", null, rule, null);
		}
		if(text.length() < number(element, "min-len", 0)) {
			throw new ValidationException("ERROR_INPUT_LENGTH_MIN", null, rule, null);
		}
		if(text.length() > number(element, "max-len", Integer.MAX_VALUE)) {
			throw new ValidationException("ERROR_INPUT_LENGTH_MAX", null, rule, null);
		}
	}

	private static int number(Element element, String name, int otherwise) {
		return element.hasAttribute(name) ? Integer.parseInt(element.getAttribute(name)) : otherwise;
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<>();
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if(tag.equals(child.getNodeName())) {
				children.add((Element) child);
			}
		}
		return children;
	}
}
