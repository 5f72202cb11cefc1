package com.adventnet.iam.security;

//a named pattern of the agent configuration
public class RegexRule {

	private String name = null;
	private String value = null;

	public RegexRule(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
