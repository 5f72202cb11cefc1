/*
 * static helpers for reading xml configuration: a check for non-blank text, a new DOM parser on
 * each call, and a conversion of an element's attributes into a map
 */
package com.adventnet.iam.security;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class SecurityUtil {

	public static boolean isValid(String value) {
		// null, empty and whitespace-only strings such as "  " all count as not valid
		return value != null && !value.isBlank();
	}

	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	//a new map of the element's attribute names to values
	public static HashMap<String, String> convertToMap(Element element) {
		HashMap<String, String> map = new HashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		// an element with no attributes yields an empty map
		for(int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		return map;
	}
}
