/*
 * a mutable holder of one parameter's constraints, filled field by field through setters; only the
 * name, allowed regex and data type can be read back here, while the length limits, array size and
 * template name have setters but no getters
 */
package com.adventnet.iam.security;

//the rule of the parameter that failed the validation
public class ParameterRule {

	private String paramName = null;
	private String allowedValueRegex = null;
	/**
	 * both length limits read 0 until their setters are called
	 */
	private int maxLength = 0;
	private int minLength = 0;
	private String dataType = null;
	/**
	 * the array size is kept as text, not as a number
	 */
	private String arraySize = null;
	private String templateName = null;

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamName() {
		return paramName;
	}

	public void setAllowedValueRegex(String allowedValueRegex) {
		this.allowedValueRegex = allowedValueRegex;
	}

	public String getAllowedValueRegex() {
		return allowedValueRegex;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataType() {
		return dataType;
	}

	public void setArraySize(String arraySize) {
		this.arraySize = arraySize;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
}
