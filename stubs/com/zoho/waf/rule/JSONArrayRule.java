// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule;

import com.zoho.waf.rule.policy.Policy;

//the <jsonarray-policy> of that name, none when the policy or the name is unknown
public class JSONArrayRule extends Rule {

	public JSONArrayRule(Policy policy, String name) {
		super(policy, policy == null ? null : policy.getPolicy("jsonarray-policy", name));
	}
}
