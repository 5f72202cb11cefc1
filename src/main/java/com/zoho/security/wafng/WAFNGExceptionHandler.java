/*
 * Turns a WAF-NG validation, rule or parse exception into the values needed to build an
 * IAMSecurityException: an IAM error code, a parameter name, a ParameterRule and a key/index
 * trace. All of the work happens in the constructor, and the getters only return what it stored.
 * For a ValidationException, it walks the chain of nested ValidationException causes. The trace is
 * built from outermost to innermost, and the innermost matched rule becomes the ParameterRule.
 */
package com.zoho.security.wafng;

import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.validator.ArrayValidationException;
import com.zoho.waf.validator.ParseException;
import com.zoho.waf.validator.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WAFNGExceptionHandler {
	
	private static final Logger LOGGER = Logger.getLogger(WAFNGExceptionHandler.class.getName());
	
	//these exceptions does not throw any parameter rule
	private static final List<String> EXCEPTIONS_WITHOUT_PARAMRULE = Arrays.asList( "ERROR_INPUT_JSON_KEY_NOT_ALLOWED", 
			"ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED", "ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND");

	private String wafNgErrorMessage = null;
	private String parameterName = null;
	private ParameterRule parameterRule = null;
	private String iamSecurityErrorCode = null;
	private List<JSONObject> jsonExceptionTraceList= new ArrayList<>();
	
	public WAFNGExceptionHandler(Exception e) {
		String wafNgErrorCode = null;
		if(e instanceof ValidationException) {
			ValidationException v = (ValidationException)e;
			// The error code and message come from the root cause, while the parameter name and
			// rule come from the chain walk below.
			wafNgErrorCode = v.getRootCause().getErrorCode().toString();
			wafNgErrorMessage = v.getRootCause().getMessage();
			
			JSONObject exceptionDetailObj = getExceptionAsJSON(v);
			parameterName = exceptionDetailObj.optString("PARAM_NAME");

			if(!EXCEPTIONS_WITHOUT_PARAMRULE.contains(wafNgErrorCode)) {
				parameterRule = getParameterRuleForWAFNGException(exceptionDetailObj);
			}
					
		} else if(e instanceof RuleException || e instanceof ParseException) {
			// Both rule and parse exceptions are read through GeneralException; they carry no
			// parameter name, rule or trace.
			GeneralException ex = (GeneralException)e;
			wafNgErrorCode = ex.getErrorCode().toString();
			wafNgErrorMessage = ex.getMessage();
		}
		iamSecurityErrorCode = getIAMSecurityErrorCodeForWAFNGErrorCode(wafNgErrorCode);
	}
	
	/**
	 * Returns the exception as JSON for parsing more details from the exception which is not accessible by just getters.
	 * @param exception
	 * @return
	 */
	private JSONObject getExceptionAsJSON( ValidationException exception ) {
		JSONObject result = new JSONObject();
		ValidationException previousException = null;
		String paramName = null;
		// Example: an outer exception for key "user" wraps an inner one for key "email". The trace
		// becomes [user/KEY, email/KEY] and PARAM_NAME becomes "email". EXCEPTION holds the email
		// rule and PARENT_EXCEPTION holds the user rule.
		do {
			//storing the exception details of each nested cause.
			generateAndUpdateJSONStackTrace(exception);
			// An empty component name keeps the name from an outer level, so the innermost
			// non-empty name wins.
			paramName = SecurityUtil.isValid(exception.getComponentName()) ? exception.getComponentName() : paramName;
			 if(exception.getCause() != null && exception.getCause() instanceof ValidationException ) {
				previousException = exception;
				exception = (ValidationException)exception.getCause();		
			} else {
				result.put( "EXCEPTION", exception.getCleanResult().getMatchedRule().toJSON() );
				if( previousException != null ) {
					result.put( "PARENT_EXCEPTION", previousException.getCleanResult().getMatchedRule().toJSON() );
				}	
				result.put("PARAM_NAME", paramName);
				exception = null;
			}
		}
		while(exception != null);
		return result;
	}

	private void generateAndUpdateJSONStackTrace(ValidationException exception) {
		JSONObject obj = new JSONObject();
		// Levels without a component name add no trace entry. Array exceptions are tagged INDEX,
		// and all others are tagged KEY.
		if(SecurityUtil.isValid(exception.getComponentName())) {
			obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.VALUE.name(), exception.getComponentName());
			if(exception instanceof ArrayValidationException) {
				obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name(), "INDEX");
			}
			else {
				obj.put(JSONTemplateRule.JSON_EXCEPTION_TRACE.TYPE.name(), "KEY");
			}
			jsonExceptionTraceList.add(obj);

		}
		
	}
	

	
	private String getIAMSecurityErrorCodeForWAFNGErrorCode(String wafNgErrorCode) {
		try {
			WAFNgVsIAMSecurityErrorCodeMapping.WAFNGErrorCode wafNGvsIAMErrorCode = WAFNgVsIAMSecurityErrorCodeMapping.WAFNGErrorCode.valueOf(wafNgErrorCode);
			return wafNGvsIAMErrorCode.correspondingIAMSecurityErrorCode;
		} catch (IllegalArgumentException e) {
			LOGGER.log(Level.SEVERE, "Equivalent WAF-Agents IAMSecurityErrorCode not found for WAF-NG Error code -  {0} ", new Object[] {wafNgErrorCode});
			// An unmapped code gets a prefix instead of failing; for example, "X" becomes
			// "JSON_API_VALIDATION_X".
			return "JSON_API_VALIDATION_"+wafNgErrorCode;
		}
	}
	
	private ParameterRule getParameterRuleForWAFNGException(JSONObject result) {
		/*
		 * {"EXCEPTION":{"type":"JSONObject","name":"msg","allow-invalid":"false","index":-1,"_c_allow_void":"false","_c_void_value_list":"value.null, value.empty, jsonarray.empty, jsonobject.empty","regex":"msg","min-occurrences":0,"policy":"jsontemplate"}
		 */
		JSONObject obj = result.getJSONObject( "EXCEPTION" );
		
		ParameterRule paramRule = new ParameterRule();

		// A rule with no "name", such as a name-regex key whose name was moved into a <name>
		// child, takes the regex of the parent rule's NAME object.
		if(obj.has("name")) {
			paramRule.setParamName( obj.optString("name") );
		} else if(result.has("PARENT_EXCEPTION")) {
			JSONObject innerObj = result.getJSONObject("PARENT_EXCEPTION").optJSONObject("NAME");
			if( innerObj != null ) {
				paramRule.setParamName( innerObj.optString( "regex" ));
			}
		}
		
		paramRule.setAllowedValueRegex( obj.optString( "regex" ) );
		// Missing limits default to a max length of 100 and a min length of 0. The array size
		// falls back to "0-10", the same default the converter writes.
		paramRule.setMaxLength( obj.optInt( "max-len", 100 ) );
		paramRule.setMinLength( obj.optInt( "min-len", 0 ) );
		paramRule.setDataType( obj.optString( "type" ) );
		paramRule.setArraySize( obj.optString( "_c_array_size", "0-10" ) );
		paramRule.setTemplateName( obj.optString( "policy" ) );
		return paramRule;	
	}

	public String getWafNgErrorMessage() {
		return wafNgErrorMessage;
	}
	
	public String getParameterName() {
		return parameterName;
	}
	
	public ParameterRule getParameterRule() {
		return parameterRule;
	}
	
	public String getIamSecurityErrorCode() {
		return iamSecurityErrorCode;
	}
	
	public List<JSONObject> getJsonExceptionTraceList() {
		return jsonExceptionTraceList;
	}
	
	private static void printExceptionDetail( ValidationException exception ) {
		JSONObject errorJson = new JSONObject();
		JSONObject cause = errorJson;
		do {
			cause.put("COMPONENT_NAME",exception.getComponentName());
			cause.put("ERROR_CODE", exception.getErrorCode());
			cause.put("RULE", exception.getCleanResult().getMatchedRule().toJSON().toString());
			
			if(exception.getCause() != null && exception.getCause() instanceof ValidationException ) {
				exception = (ValidationException)exception.getCause();
				JSONObject nextCause = new JSONObject();
				cause.put("CAUSE", nextCause);
				cause = nextCause;
			} else {
				// exit the loop
				exception = null;
			}
		}
		while(exception != null);
	}
}
