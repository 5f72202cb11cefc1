/*
 * Tests the conversion of agent JSON templates into a WAF-NG policy file, using the convert helper
 * that JSONValidatorTest also calls. The helper wraps the template XML in a minimal configuration
 * file, registers the agent regex "username", runs initConfigurations and returns the expected
 * output path. One test reads that output to check that templates became object or array policies
 * with regex names resolved. The other checks that each of three broken configurations is rejected
 * with one message.
 */
package com.zoho.security.wafng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class AgentToWAFNGConvertorTest {

	/**
	 * Each key without min-occurrences="0" is required, so every valid user needs name and a
	 * label-like key; nick's allow-invalid="false" and label's name-regex="true" drive the
	 * void-value and name-pattern tests in JSONValidatorTest.
	 */
	static final String TEMPLATES = """
			<jsontemplate name="user">
				<key name="name" regex="username" max-len="20"/>
				<key name="age" type="int" min-occurrences="0"/>
				<key name="address" type="JSONObject" template="address" min-occurrences="0"/>
				<key name="tags" type="JSONArray" template="tags" min-occurrences="0"/>
				<key name="nick" regex="word" max-len="3" allow-invalid="false" min-occurrences="0"/>
				<key name="label" name-regex="true" type="String" max-len="5" max-occurrences="2"/>
			</jsontemplate>
			<jsontemplate name="address">
				<key name="city" regex="word"/>
			</jsontemplate>
			<jsontemplate name="tags">
				<value regex="word"/>
			</jsontemplate>
			""";

	/**
	 * JUnit gives each test its own empty directory, so fixed file names never collide between
	 * tests.
	 */
	@TempDir
	Path folder;

	//converts a configuration holding the templates, with the agent regex "username" and the file's own "word" and "label"
	static File convert(Path folder, String templates, SecurityFilterProperties properties) throws Exception {
		File file = folder.resolve("security-test.xml").toFile();
		Files.writeString(file.toPath(), "<security><regexes><regex name=\"word\" value=\"[a-z]+\"/><regex name=\"label\" value=\"label_[a-z]\"/></regexes>"
				+ "<urls/><jsontemplates>" + templates + "</jsontemplates></security>");
		properties.getRegexes().put("username", new RegexRule("username", "[a-z][a-z0-9]*"));
		new AgentToWAFNGConvertor(properties, List.of(file)).initConfigurations();
		// Only the expected path is built here; a missing output surfaces later, when a caller
		// reads it.
		return new File(folder.toFile(), "security-test-wafng.xml");
	}

	@Test
	void writesPolicyFileWithRegexNamesResolved() throws Exception {
		String policies = Files.readString(convert(folder, TEMPLATES, new SecurityFilterProperties()).toPath());
		assertTrue(policies.contains("<jsonobject-policy name=\"user\">"), policies);
		assertTrue(policies.contains("<jsonarray-policy name=\"tags\">"), policies);
		// The template names the regex "username", but the policy must hold its value from the
		// properties.
		assertTrue(policies.contains("regex=\"[a-z][a-z0-9]*\""), policies);
		// A name-regex key is written as a <name> child carrying the value of the file's "label"
		// regex.
		assertTrue(policies.contains("<name regex=\"label_[a-z]\""), policies);
		assertTrue(policies.contains("<configuration name=\"void.value.list\""), policies);
		// Only the template-derived policies are kept; the agent's url and regex sections are not
		// copied over.
		assertTrue(!policies.contains("<urls") && !policies.contains("<regexes"), policies);
	}

	@ParameterizedTest
	@ValueSource(strings = {
			"<jsontemplate name=\"a\"><key name=\"b\" colour=\"red\"/></jsontemplate>",
			"<jsontemplate name=\"a\"><key name=\"b\" type=\"JSONObject\" template=\"missing\"/></jsontemplate>",
			"<jsontemplate name=\"a\"><key name=\"b\" type=\"JSONArray\" template=\"c\"/></jsontemplate><jsontemplate name=\"c\"><key name=\"d\"/></jsontemplate>" })
	void rejectsInvalidConfiguration(String templates) {
		// The first case uses an unknown attribute, the second a missing template, and the third a
		// JSONArray key whose template holds a <key> instead of a <value>.
		RuntimeException e = assertThrows(RuntimeException.class, () -> convert(folder, templates, new SecurityFilterProperties()));
		assertEquals("INVALID_JSON_TEMPLATE_CONFIGURATION_FOR_API_VALIDATION", e.getMessage());
	}
}
