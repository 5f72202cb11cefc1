/*
 * holds the agent's named regex rules and the list of json value kinds to treat as invalid; both
 * getters return the fields themselves, so callers fill these collections in place
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityFilterProperties {

	public static enum JSON_INVALID_VALUE_TYPE { JSONNULL, EMPTYSTRING, EMPTYARRAY, EMPTYOBJECT }

	private Map<String, RegexRule> regexes = new HashMap<>();
	private List<JSON_INVALID_VALUE_TYPE> jsonInvalidValuesList = new ArrayList<>();

	//the context JSONValidator assumes when none is named
	public static String getContextName() {
		return "ROOT";
	}

	public Map<String, RegexRule> getRegexes() {
		return regexes;
	}

	public List<JSON_INVALID_VALUE_TYPE> getJsonInvalidValuesList() {
		return jsonInvalidValuesList;
	}
}
