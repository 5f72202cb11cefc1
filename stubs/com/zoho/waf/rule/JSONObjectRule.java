// Stand-in for WAF-NG, which no registry serves: a small working replacement written from its callers, not the real engine.
package com.zoho.waf.rule;

import com.zoho.waf.rule.policy.Policy;

//the <jsonobject-policy> of that name, none when the policy or the name is unknown
public class JSONObjectRule extends Rule {

	public JSONObjectRule(Policy policy, String name) {
		super(policy, policy == null ? null : policy.getPolicy("jsonobject-policy", name));
	}
}
