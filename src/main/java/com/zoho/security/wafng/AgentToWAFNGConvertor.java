package com.zoho.security.wafng;

import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.waf.rule.policy.WAFPolicy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts WAF-Agent conf files into WAF-NG policy files. Each "x.xml" is written beside itself as
 * "x-wafng.xml", and all written files are registered as one policy under the context name plus
 * WAFNG_POLICY_IDENTIFIER.
 */
public class AgentToWAFNGConvertor {
	
	private static final Logger LOGGER = Logger.getLogger(AgentToWAFNGConvertor.class.getName());

	private static final String INVALID_CONFIGURATION = "INVALID_JSON_TEMPLATE_CONFIGURATION_FOR_API_VALIDATION";
	/**
	 * JSONValidator builds the same key to look up the policy, so both sides must keep this suffix
	 * in step.
	 */
	static final String WAFNG_POLICY_IDENTIFIER = "_JSON_VALIDATION_VIA_API";
	
	private List<File> files = null;
	private Map<String, RegexRule> regexRuleMapOfAgentConfFile = null;
	private List<String> wafFormatFilePath = new ArrayList<>();
	
	//json invalid values allowed by default: value.null, value.empty, jsonobject.empty and jsonarray.empty. use allow-invalid="false" in specific <key> to restrict them
	//the valid value list is common to all tags in the config file
	private List<String> wafNgAllowedJsonInvalidValuesList = new ArrayList<>( Arrays.asList( "value.null", "value.empty", "jsonobject.empty", "jsonarray.empty" ) );
	/**
	 * Default void values minus those the properties disallow; it becomes _c_void_value_list on
	 * keys with allow-invalid="false".
	 */
	private String jsonValids = null;

	//stores the regex name and pattern defined in the converted conf files
	private Map<String, String> regexRuleMapOfWAFNGConfFile = new HashMap<String, String>(); 

	
	//stores the name of the jsonobject/array policies defined
	private List<String> jsonObjTemplatesDefined = new ArrayList<>();
	private List<String> jsonArrTemplatesDefined = new ArrayList<>();
	
	//stores the jsonobject/array templates referenced by keys
	private List<String> jsonObjTemplatesReferred = new ArrayList<>();
	private List<String> jsonArrTemplatesReferred = new ArrayList<>();
	
    private static final String WAFNG_XSD_FILENAME = "security-wafng.xsd";

	public AgentToWAFNGConvertor(SecurityFilterProperties sfp, List<File> files) {
		this.regexRuleMapOfAgentConfFile = sfp.getRegexes();
		// Example: if the properties list JSONNULL and EMPTYSTRING, jsonValids is
		// "jsonobject.empty, jsonarray.empty". The order of the defaults is kept.
		this.jsonValids = String.join(", ", getWAFNGAllowedJsonInvalidValuesList(sfp.getJsonInvalidValuesList()));
		this.files =  files;
	}
	
	public void initConfigurations() {
		try {
			for(int i = 0; i<files.size(); i++) {
				File file = files.get(i);
				
				// Each file is checked against the XSD before it is parsed, so a file that fails
				// the schema is never converted or written.
				validateWithXSD(file);

				Document document = SecurityUtil.getDocumentBuilder().parse(file);
				// Regex elements must be read before conversion, because convertToWafNgFormat
				// removes every root child except jsontemplates. A key can only resolve names from
				// this file, earlier files or the agent conf.
				initRegexPattern(document);
				
				// Every ".xml" in the path is replaced, e.g. "conf/a.xml" becomes
				// "conf/a-wafng.xml".
				String wafNgFilePath = file.getPath().replace(".xml","-wafng.xml");
				convertToWafNgFormat(document);
				
				//adding global configurations with first file's document
				if(i == 0) {
					// This is appended after conversion, since convertToWafNgFormat strips root
					// children other than jsontemplates.
					includeGlobalConfigurations(document);
				}
				
				transformDocument(document, wafNgFilePath);
			}
			
			// The reference checks run only after all files are converted, because a template may
			// be referred to from another file. This check must come first, as
			// validateJsonTemplatesDefined empties the referred lists.
			checkForArrayOfJsonObjDirectReference();
			
			validateJsonTemplatesDefined();
			
			WAFPolicy.init(SecurityFilterProperties.getContextName()+WAFNG_POLICY_IDENTIFIER, String.join(", ", wafFormatFilePath));

		} catch (Exception e) {
			// Every failure, including a missing XSD, reaches the caller only as
			// INVALID_CONFIGURATION. The original cause is logged by message only.
			LOGGER.log(Level.SEVERE, "Exception occurred while converting WAF-Agent Conf to WAF-NG Format : {0} ", new Object[] {e.getMessage()});
			//throwing a new exception after logging it
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}

	private void validateWithXSD(File file) {
		SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		URL wafNgSupportedXSDURL = Thread.currentThread().getContextClassLoader().getResource(WAFNG_XSD_FILENAME);
		if(wafNgSupportedXSDURL == null) {
			LOGGER.log(Level.SEVERE, "Could not load the wafng xsd file for json api validation");
			throw new RuntimeException("WAFNG_XSD_FILE_NOT_FOUND");
		}
		try {
			Schema schema = factory.newSchema(wafNgSupportedXSDURL);
			Validator validator = schema.newValidator();
			validator.validate(new StreamSource(file));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while validating with xsd file. File: {0} , Exception {1}", new Object[] {file.getName(), e.getMessage()});
			throw new RuntimeException(INVALID_CONFIGURATION);
		} 
	}

	
	/*
	 * Obtain all the regex from the conf file
	 */
	private void initRegexPattern(Document document) {
		NodeList nodelist = document.getElementsByTagName("regex");
    	for (int i = 0; i < nodelist.getLength(); i++) {
    		Node node = nodelist.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE) {
	    		Element element = (Element)node;
	    		String name = element.getAttribute("name");
	    		// Compiling rejects an invalid pattern, which aborts the whole init. A later regex
	    		// with the same name overwrites an earlier one.
	    		String pattern = Pattern.compile(element.getAttribute("value")).toString();
	    		regexRuleMapOfWAFNGConfFile.put(name, pattern);
	    	}	
    	}
	}
	
	/**
	 * checks the sub-elements of the template
	 * @param template
	 * @return true if the template describes a JSONObject, false for a JSONArray
	 */
	private boolean isJSONObjectTemplate(Element template) {
		// This searches all descendants, not only direct children, and only the first key decides.
		NodeList keys = template.getElementsByTagName("key");
		//a first key with an index or named IAMArray marks a JSONArray template
		if(keys.getLength() > 0) {
			Element key = (Element) keys.item(0);
			if (key.hasAttribute("index") || "IAMArray".equals(key.getAttribute("name"))) {
				return false;
			}
		}
		/*
		 * if the template has value tags, then JSONArray Template
		 */
		if(template.getElementsByTagName("value").getLength() > 0) {
			return false;
		}
		return true;
	}
	
	/*
	 * JSONObjectTemplate are converted to JSONObjectPolicy else JSONArrayTemplate are converted to JSONArrayPolicies
	 */
	private void convertToWafNgFormat(Document document) {
		NodeList childnodes = document.getDocumentElement().getChildNodes();
		for(int i = 0;i < childnodes.getLength();i++) {
			Node child = childnodes.item(i);
			// This also drops the regex elements, which have already been read into
			// regexRuleMapOfWAFNGConfFile.
			if(child instanceof Element && !"jsontemplates".equals(child.getNodeName())) {
				document.getDocumentElement().removeChild(child);
				//the node list is live, so the next child moved to this index
				i--;
			}
		}
    	/*
    	 * rename the tag to policies
    	 */
		renameTag(document, "jsontemplates", "policies");
		NodeList nodes = document.getElementsByTagName("jsontemplate");
		// The loop ends because each processed jsontemplate is renamed at the end and so leaves
		// this live list.
		while(nodes.getLength() > 0) {
			if(nodes.item(0) instanceof Element) {
				Element elem = (Element)nodes.item(0);
				String templateName = elem.getAttribute("name");
				
				Element jsonElement = null;
				//checks whether jsonobjectpolicy or jsonarray policy
				boolean isJSONObjectTemplate = isJSONObjectTemplate(elem);
				if(isJSONObjectTemplate) {
					jsonObjTemplatesDefined.add(templateName);
					jsonElement = document.createElement("jsonobject");
					
				}
				else {
					jsonArrTemplatesDefined.add(templateName);
					jsonElement = document.createElement("jsonarray");
					
				}
				
				//getting the key and value tag elements under jsontemplate
				convertJSONTemplateConfiguration( document, elem.getElementsByTagName("key"), isJSONObjectTemplate, jsonElement);	
				convertJSONTemplateConfiguration( document, elem.getElementsByTagName("value"), isJSONObjectTemplate, jsonElement);
				// jsonElement is attached only after both moves. Attached earlier, moved keys
				// would stay under elem, and the live key list would never shrink.
				elem.appendChild(jsonElement);
				if(isJSONObjectTemplate) {
					document.renameNode(elem, elem.getNamespaceURI(), "jsonobject-policy");
				}
				else {
					document.renameNode(elem, elem.getNamespaceURI(), "jsonarray-policy");
				}
			}
		}
	}
/*	e.g.
*	<jsontemplate name="IAMSecurityException" allow-invalid="false">
*    <key name="from" template="IAMException" type="JSONObject" min-occurrences="0" />
*    <key name="token" type="String" description="Error Token" allow-invalid="false" regex="any" max-len="50" min-len="10" min-occurrences="0" />
*    <key name="type" type="String" regex="any" min-occurrences="0" />
*    <value type="String" allow-invalid="false" regex="Message" max-len="200" min-len="0" />
* </jsontemplate>
*  
*/
	
	private void convertJSONTemplateConfiguration(Document document, NodeList keys, boolean isJSONObjectTemplate, Element jsonElement) {
		// The count is taken first because each moved key leaves the live list, so item(0) is
		// always the next unprocessed one.
		int length = keys.getLength();
		for(int j=0; j<length; j++) {
//	      	   <key name="from" template="IAMException" type="JSONObject" min-occurrences="0" />
			//the node list is live, the processed element moves out of it
			Element key = (Element)keys.item(0);
			String templateReferred = key.getAttribute("template");
			String type = key.getAttribute("type");
			String regex = key.getAttribute("regex");
				
			//collects the templates referred directly
			if(SecurityUtil.isValid(templateReferred) && SecurityUtil.isValid(type)) {		
				if("JSONObject".equals(type)) {
					jsonObjTemplatesReferred.add(templateReferred);
				}
				else{
					jsonArrTemplatesReferred.add(templateReferred);
				}
			}
		//		   	    <key name="from" policy="IAMException" type="JSONObject" min-occurrence="0" />
			renameAttribute(key, "template", "policy");
			renameAttribute(key, "min-occurrences", "min-occurrence");
			renameAttribute(key, "max-occurrences", "max-occurrence");
					/*e.g. 
					*             <key name="interfaceArray" type="String" max-len="50" min-len="0" array-size="1" min-occurrences="0" />
			        then rename array-size to _c_array_size, else default to 0-10
					*/
			String arraySize = key.getAttribute("array-size");
			if(SecurityUtil.isValid(arraySize)) {
				renameAttribute(key,"array-size", "_c_array_size");
			}
			else {
				// "0-10" is also the default WAFNGExceptionHandler reports when _c_array_size is
				// absent.
				key.setAttribute("_c_array_size","0-10");
			} 
					/*
					* allow-invalid is renamed to _c_allow_void, allow-invalid="false" also sets the allowed void value list
					* no attribute -> _c_allow_void="true"
					*/
			String allowInvalid = key.getAttribute("allow-invalid");
			if(SecurityUtil.isValid(allowInvalid)) {
				renameAttribute(key, "allow-invalid", "_c_allow_void");
				if("false".equals(allowInvalid)) {
					// Only "false" restricts values to jsonValids; any other valid value is just
					// renamed.
					key.setAttribute("_c_void_value_list", jsonValids);
				}
			}
			else {
				key.setAttribute("_c_allow_void", "true");
			}
					/*
					* 				generate the corresponding reg exp for the regex name
					*/
			if(SecurityUtil.isValid(regex)) {
				// An unknown regex name is kept as written and used as the pattern itself.
				key.setAttribute("regex", getActualRegex(regex));
						/*			
						* eg.	<key name="agentCode" regex="RegExCode" max-len="15" min-len="0" min-occurrences="1" />
						*					WAFNG	"type" : "String" , "regex" : <pattern of RegExCode> 
						*/
				if(!SecurityUtil.isValid(type)) {
					key.setAttribute("type", "String");
				}
			}

			// type String and regex not specified then "[\\s\\S]+"

			if("String".equals(type) && !SecurityUtil.isValid(regex)) {
				key.setAttribute("regex", "[\\s\\S]+");
			}
			
			/*
			* <key name="value" name-regex="true" type="String" regex="any" min-len="0" max-len="500" min-occurrences="1" max-occurrences="50" allow-invalid="false" />	
			*
			* then move the name regex to a <name> child and the remaining attributes to a <value> child
			*
			*/
			if("true".equals(key.getAttribute("name-regex"))) {
				Element name = document.createElement("name");
				// With name-regex, the name attribute holds a regex name or pattern, resolved like
				// any other regex.
				name.setAttribute("regex", getActualRegex(key.getAttribute("name")));
				name.setAttribute("type", "String");
				key.appendChild(name);
				
				key.removeAttribute("name");
				key.removeAttribute("name-regex");
				
				String dynamicMaxOccurLimit = "5";
				
				// The renamed attribute is checked here, because max-occurrences became
				// max-occurrence above. Without it the limit is "5".
				if(key.hasAttribute("max-occurrence")) {
					dynamicMaxOccurLimit = key.getAttribute("max-occurrence");
					key.removeAttribute("max-occurrence");
				
				
				}
				Element value = document.createElement("value");
				// All remaining attributes move onto <value>, leaving the key with only limit and
				// its <name> and <value> children.
				HashMap<String, String> attributesMap = SecurityUtil.convertToMap(key);
				for(Map.Entry<String,String> attribute: attributesMap.entrySet()) {
					value.setAttribute(attribute.getKey(), attribute.getValue());
					key.removeAttribute(attribute.getKey());
				}
				key.setAttribute("limit", dynamicMaxOccurLimit);
				key.appendChild(value);
			}
			
			// array templates hold value tags, then add to the <jsonobject>/<jsonarray> child
			if(!isJSONObjectTemplate) {
				// In an array template, keys become value elements.
				document.renameNode(key, key.getNamespaceURI(), "value");
			}
			jsonElement.appendChild(key);
		}
	}

    /*
    * 			adds the global void.value.list configuration with the default values - "(value.null, value.empty, jsonobject.empty, jsonarray.empty)"
    */
	private void includeGlobalConfigurations(Document document) {

		Element configurations = document.createElement("configurations");
    	Element configuration = document.createElement("configuration");
    	configuration.setAttribute("name", "void.value.list");
    	// The global list always holds all four defaults, whatever the properties disallow.
    	configuration.setAttribute("value", String.join(", ",wafNgAllowedJsonInvalidValuesList));
    	configurations.appendChild(configuration);
    	
    	document.getDocumentElement().appendChild(configurations);
	}

	private void transformDocument(Document document, String wafNgFilePath) throws TransformerException {

	   document.getDocumentElement().normalize();
	   TransformerFactory transformerFactory = TransformerFactory.newInstance();
	   Transformer transformer = transformerFactory.newTransformer();
	   DOMSource source = new DOMSource(document);
	   StreamResult result = new StreamResult(wafNgFilePath);
	   transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	   transformer.transform(source, result);
		
	   // The path is recorded only after a successful write, so WAFPolicy.init sees only written
	   // files.
	   wafFormatFilePath.add(wafNgFilePath);
	}
	
	/*
	 * Get the Actual Regex of corresponding regex name from Agent Conf file first
	 * else from wafNG conf file
	 */

	private String getActualRegex(String regex) {
	   // A regex from the agent conf wins over one of the same name in these files.
	   if(regexRuleMapOfAgentConfFile.get(regex) != null) {
		   regex = regexRuleMapOfAgentConfFile.get(regex).getValue();
	   }
	   else if(regexRuleMapOfWAFNGConfFile.get(regex) != null) {
		   regex = regexRuleMapOfWAFNGConfFile.get(regex);
	   }
	   return regex;
	}

	/*
	 * Rename a tag name to the name specified in the toTag parameter
	 * @param doc : document
	 * @param fromTag : the name of the tag to be renamed
	 * @param toTag : the new name of the tag to be replaced
	 */
	private void renameTag(Document doc, String fromTag, String toTag) {
		NodeList nodes = doc.getElementsByTagName(fromTag);
		for(int i = 0; i < nodes.getLength(); i++) {
			if(nodes.item(i) instanceof Element) {
				Element elem = (Element)nodes.item(i);
				doc.renameNode(elem, elem.getNamespaceURI(), toTag);
			}
		}
	}

	/**
	 * rename an attribute in key or value tag
	 * @param key
	 * @param oldName
	 * @param newName
	 */
	private void renameAttribute(Element key, String oldName, String newName) {
		String ref = key.getAttribute(oldName);
		// The attribute is renamed only when SecurityUtil.isValid accepts its value; otherwise it
		// is left untouched.
		if(SecurityUtil.isValid(ref)) {
			key.setAttribute(newName, ref);
			key.removeAttribute(oldName);
		}
	}
	
	/*
	 * Log the error and throw new RuntimeException to restrict the startup if any object template is referred directly as jsonarray.
	 */
	private void checkForArrayOfJsonObjDirectReference() {
		// This works on a copy, so validateJsonTemplatesDefined still sees every array reference.
		// Example: object template "A" referenced with type JSONArray stops startup.
		List<String> tempJsonArrTemplatesReferred = new ArrayList<>(jsonArrTemplatesReferred);
		tempJsonArrTemplatesReferred.retainAll(jsonObjTemplatesDefined);
		if(tempJsonArrTemplatesReferred.size() > 0) {
			LOGGER.log(Level.SEVERE, "Template : {0} ,is object template but directly referred as jsonarray. Please define a template for json array instead of direct reference", new Object[]{tempJsonArrTemplatesReferred});
			//throwing the exception after logging it, restricting the startup
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}
	
	private void validateJsonTemplatesDefined() {
		// These calls empty the referred lists of defined names, so this check can run only once
		// per instance.
		jsonObjTemplatesReferred.removeAll(jsonObjTemplatesDefined);
		jsonArrTemplatesReferred.removeAll(jsonArrTemplatesDefined);
		if(jsonObjTemplatesReferred.size() > 0 || jsonArrTemplatesReferred.size() > 0) {
			LOGGER.log(Level.SEVERE, "No configuration found for the templates : {0} {1} ", new Object[]{ jsonObjTemplatesReferred, jsonArrTemplatesReferred});
			//throwing the exception after logging it, restricting the startup
			throw new RuntimeException(INVALID_CONFIGURATION);
		}
	}
	
	private List<String> getWAFNGAllowedJsonInvalidValuesList(List<SecurityFilterProperties.JSON_INVALID_VALUE_TYPE> jsonInvalidValuesList) {
		// This works on a copy, so the defaults list used for the global configuration stays
		// whole. Removing null for an unmapped type changes nothing.
		List<String> wafNgAllowedJsonInvalidValueList = new ArrayList<>(wafNgAllowedJsonInvalidValuesList);
		for(SecurityFilterProperties.JSON_INVALID_VALUE_TYPE type : jsonInvalidValuesList) {
			wafNgAllowedJsonInvalidValueList.remove(getWafNgJsonInvalidValueType(type));
		}
		return wafNgAllowedJsonInvalidValueList;
	}
	
	private String getWafNgJsonInvalidValueType(SecurityFilterProperties.JSON_INVALID_VALUE_TYPE type) {
		switch (type) {		
		case JSONNULL:
			return "value.null";
			
		case EMPTYSTRING:
			return "value.empty";
			
		case EMPTYARRAY:
			return "jsonarray.empty";
			
		case EMPTYOBJECT:
			return "jsonobject.empty";
		
		default:
			return null;
		}
	}
	
	
}
