package com.adventnet.iam.security;

public class JSONTemplateRule {

	//the keys of each entry in a json exception trace
	public static enum JSON_EXCEPTION_TRACE { VALUE, TYPE }
}
