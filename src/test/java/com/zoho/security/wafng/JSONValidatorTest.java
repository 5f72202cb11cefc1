/*
 * Checks JSONValidator against the policies converted from the shared TEMPLATES before each test.
 * Valid input returns the parsed JSONObject or JSONArray. Invalid input raises
 * IAMSecurityException carrying an error code, the failing key or index, the ParameterRule when
 * one matched, and a trace from the outer key down to that failure. The last test converts again
 * with JSONNULL listed as invalid, to show how that changes the treatment of null.
 */
package com.zoho.security.wafng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityFilterProperties;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JSONValidatorTest {

	@TempDir
	Path folder;

	@BeforeEach
	void convert() throws Exception {
		AgentToWAFNGConvertorTest.convert(folder, AgentToWAFNGConvertorTest.TEMPLATES, new SecurityFilterProperties());
	}

	/**
	 * assertThrows fails the test if validateObject returns normally or throws another type;
	 * otherwise the caught exception is returned for further checks.
	 */
	private static IAMSecurityException reject(String template, String json) {
		return assertThrows(IAMSecurityException.class, () -> new JSONValidator(template, json).validateObject());
	}

	private static List<String> trace(IAMSecurityException e) {
		// Each trace entry is a JSON object keyed by the JSON_EXCEPTION_TRACE names; for example,
		// {TYPE: KEY, VALUE: tags} becomes "KEY:tags", outermost first.
		return e.getJsonExceptionTrace().stream().map(entry -> entry.getString("TYPE") + ":" + entry.getString("VALUE")).toList();
	}

	@Test
	void returnsValidJsonParsed() {
		// label_a matches the label pattern, and its empty value passes because label has no
		// allow-invalid setting.
		assertEquals("bob", new JSONValidator("user", "{\"name\":\"bob\",\"age\":3,\"address\":{\"city\":\"x\"},\"tags\":[\"a\"],\"label_a\":\"\",\"nick\":\"b\"}").validateObject().getString("name"));
		// Only the three-argument constructor names the configuration; "ROOT" finds the converted
		// policies.
		assertEquals(2, new JSONValidator("ROOT", "tags", "[\"a\",\"b\"]").validateArray().length());
	}

	@Test
	void badValueNamesParameterRuleAndTrace() {
		// "B" fails [a-z]+ at index 1 of tags, so the parameter is the index, and the rule carries
		// the resolved value of "word".
		IAMSecurityException e = reject("user", "{\"name\":\"bob\",\"tags\":[\"a\",\"B\"]}");
		assertEquals("PATTERN_NOT_MATCHED", e.getErrorCode());
		assertEquals("1", e.getParameterName());
		assertEquals("[a-z]+", e.getParameterRule().getAllowedValueRegex());
		assertEquals(List.of("KEY:tags", "INDEX:1"), trace(e));
	}

	@Test
	void extraKeyHasNoRule() {
		// zip matches no key of the address template, so no rule is attached and the trace ends at
		// the unknown key.
		IAMSecurityException e = reject("user", "{\"name\":\"bob\",\"address\":{\"city\":\"x\",\"zip\":1}}");
		assertEquals("EXTRA_KEY_FOUND_IN_JSON", e.getErrorCode());
		assertEquals("zip", e.getParameterName());
		assertNull(e.getParameterRule());
		assertEquals(List.of("KEY:address", "KEY:zip"), trace(e));
	}

	@Test
	void nameRegexKeyRuleIsNamedByItsRegex() {
		// "toolong" has 7 characters, above label's max-len of 5, and the rule is named by its
		// pattern rather than by the key.
		IAMSecurityException e = reject("user", "{\"name\":\"bob\",\"label_a\":\"toolong\"}");
		assertEquals("MORE_THAN_MAX_LENGTH", e.getErrorCode());
		assertEquals("label_a", e.getParameterName());
		assertEquals("label_[a-z]", e.getParameterRule().getParamName());
		// Three keys match the label pattern, one more than max-occurrences="2".
		assertEquals("MORE_THAN_MAX_OCCURANCE", reject("user", "{\"name\":\"bob\",\"label_a\":\"a\",\"label_b\":\"b\",\"label_c\":\"c\"}").getErrorCode());
	}

	@Test
	void keyAndTypeRules() {
		// name is required, and the object lacks it.
		assertEquals("LESS_THAN_MIN_OCCURANCE", reject("user", "{\"age\":3}").getErrorCode());
		assertEquals("DATATYPE_NOT_MATCHED", reject("user", "{\"name\":\"bob\",\"age\":\"three\"}").getErrorCode());
		assertEquals("DATATYPE_NOT_MATCHED", reject("user", "{\"name\":\"bob\",\"address\":[1]}").getErrorCode());
		// TEMPLATES sets no size for tags, so eleven elements must exceed a bound set during
		// conversion.
		assertEquals("ARRAY_SIZE_OUT_OF_RANGE", reject("user", "{\"name\":\"bob\",\"tags\":[\"a\",\"a\",\"a\",\"a\",\"a\",\"a\",\"a\",\"a\",\"a\",\"a\",\"a\"]}").getErrorCode());
	}

	@Test
	void unparsableJsonOrUnknownTemplate() {
		assertEquals("JSON_PARSE_ERROR", reject("user", "{\"name\":").getErrorCode());
		// An object text handed to validateArray fails parsing instead of matching a template.
		assertEquals("JSON_PARSE_ERROR", assertThrows(IAMSecurityException.class, () -> new JSONValidator("tags", "{}").validateArray()).getErrorCode());
		assertEquals("JSON_TEMPLATE_RULE_NOT_DEFINED", reject("missing", "{}").getErrorCode());
		// tags is an array template, so no object template of that name exists.
		assertEquals("JSON_TEMPLATE_RULE_NOT_DEFINED", reject("tags", "{}").getErrorCode());
		// Here the template exists, but "OTHER" names no loaded configuration.
		assertEquals("JSON_TEMPLATE_RULE_NOT_DEFINED", assertThrows(IAMSecurityException.class, () -> new JSONValidator("OTHER", "user", "{}").validateObject()).getErrorCode());
	}

	@Test
	void allowInvalidFalseRejectsVoidValues() throws Exception {
		// By default null is a void value, and nick's allow-invalid="false" refuses void values.
		assertEquals("INVALID_VALUE_NOT_ALLOWED", reject("user", "{\"name\":\"bob\",\"nick\":null}").getErrorCode());
		//null is no void value once the agent lists it as invalid, so its text is checked
		SecurityFilterProperties properties = new SecurityFilterProperties();
		properties.getJsonInvalidValuesList().add(SecurityFilterProperties.JSON_INVALID_VALUE_TYPE.JSONNULL);
		AgentToWAFNGConvertorTest.convert(folder, AgentToWAFNGConvertorTest.TEMPLATES, properties);
		// The text "null" has four characters, above nick's max-len of 3.
		assertEquals("MORE_THAN_MAX_LENGTH", reject("user", "{\"name\":\"bob\",\"nick\":null}").getErrorCode());
		// The empty string is still a void value, so it stays refused.
		assertEquals("INVALID_VALUE_NOT_ALLOWED", reject("user", "{\"name\":\"bob\",\"nick\":\"\"}").getErrorCode());
	}
}
