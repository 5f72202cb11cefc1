import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RegexRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.zoho.security.wafng.AgentToWAFNGConvertor;
import com.zoho.security.wafng.JSONValidator;

import java.io.File;
import java.util.List;

//converts an agent configuration file, then validates each json text against one of its templates
//arguments: the configuration file, the template name, the json texts
public class Example {

	public static void main(String[] args) {
		SecurityFilterProperties properties = new SecurityFilterProperties();
		//the sample refers to this agent regex by its name
		properties.getRegexes().put("username", new RegexRule("username", "[a-z][a-z0-9_]*"));
		new AgentToWAFNGConvertor(properties, List.of(new File(args[0]))).initConfigurations();

		for(int i = 2; i < args.length; i++) {
			JSONValidator validator = new JSONValidator(args[1], args[i]);
			try {
				System.out.println("valid: " + (args[i].startsWith("[") ? validator.validateArray() : validator.validateObject()));
			} catch(IAMSecurityException e) {
				ParameterRule rule = e.getParameterRule();
				System.out.println("invalid: " + e.getErrorCode() + ", parameter: " + e.getParameterName()
						+ (rule == null ? "" : ", regex: " + rule.getAllowedValueRegex() + ", type: " + rule.getDataType())
						+ ", trace: " + e.getJsonExceptionTrace());
			}
		}
	}
}
