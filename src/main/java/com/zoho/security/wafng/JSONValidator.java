/*
 * Checks a JSON string against a JSON template that was loaded as a WAF-NG policy under the
 * context name plus the API-validation suffix. On success it returns the parsed JSONObject or
 * JSONArray. On failure it logs the WAF-NG error, converts it to an IAMSecurityException through
 * WAFNGExceptionHandler, and throws it.
 */
package com.zoho.security.wafng;

import com.adventnet.iam.security.IAMSecurityException;
import com.zoho.waf.rule.JSONArrayRule;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ParseException;
import com.zoho.waf.validator.ValidationException;
import com.zoho.waf.validator.Validator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSONValidator class, does all the Validation Internally in WAF-NG Package
 *
 */

public class JSONValidator {

	private static final Logger LOGGER = Logger.getLogger(JSONValidator.class.getName());

	private String contextName = null;
	private String templateName = null;
	private String jsonString = null;
	
	/**
	 * Initialize the Validator
	 * @param contextName
	 * @param templateName 
	 * @param jsonString
	 */
	public JSONValidator(String contextName, String templateName, String jsonString) {
		this.contextName = contextName;
		this.templateName = templateName;
		this.jsonString = jsonString;
	}
	
	/**
	 * Defaults the context to "ROOT", so the lookup finds a policy only if it was registered under
	 * "ROOT" plus the suffix.
	 */
	public JSONValidator(String templateName, String jsonString) {
		this("ROOT",templateName,jsonString);
	}
	
	/**
	 * Validates the JSON Object with a Json Template 
	 * @return Returns the corresponding JSONObject
	 */
	public JSONObject validateObject() {
		// The template name picks a jsonobject-policy within the context's policy set;
		// validateArray does the same for a jsonarray-policy.
		JSONObjectRule rule = new JSONObjectRule(getWAFNGPolicy(), templateName);
		return (JSONObject) validate(jsonString, rule);
	}

	/**
	 * Validates the JSON Array with a Json Template 
	 * @return Returns the corresponding JSONArray
	 */
	public JSONArray validateArray() {
		JSONArrayRule rule = new JSONArrayRule(getWAFNGPolicy(), templateName);
		return (JSONArray) validate(jsonString, rule);
	}

	private Policy getWAFNGPolicy() {
		// The key must match the one that AgentToWAFNGConvertor.initConfigurations passes to
		// WAFPolicy.init, which is the context name followed by WAFNG_POLICY_IDENTIFIER.
		return WAFPolicy.getRootConfig(contextName+AgentToWAFNGConvertor.WAFNG_POLICY_IDENTIFIER);
	}
	
	private Object validate(String input, Rule rule) {
		try {
			CleanResult result = Validator.validateObject(input, rule);
			return result.getParsedObject();
		}
		catch (ValidationException | RuleException | ParseException e) {
			WAFNGExceptionHandler handler = new WAFNGExceptionHandler(e);
			LOGGER.log(Level.SEVERE, "Exception occured while validating the json through API. Exception : {0} ", new Object[] {handler.getWafNgErrorMessage()});
			IAMSecurityException iamSecurityException = new IAMSecurityException(handler.getIamSecurityErrorCode(), handler.getParameterName(), handler.getParameterRule());
			
			// The key/index trace is attached only when at least one nested exception carried a
			// component name.
			if(handler.getJsonExceptionTraceList().size() > 0) {
				iamSecurityException.setJsonExceptionTrace(handler.getJsonExceptionTraceList());
			}
			throw iamSecurityException;
		}
	}

}
