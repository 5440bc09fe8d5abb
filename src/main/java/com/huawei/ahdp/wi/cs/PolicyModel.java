package com.huawei.ahdp.wi.cs;

/**
 * One policy group of the policy-info response: the platform it applies to, its type and its rule
 * text.
 */
public class PolicyModel {
	/**
	 * Each field is null until its setter runs, and nothing here checks the values.
	 */
	private String apply;
	private String type;
	private String rule;

	public String getApply() {
		return apply;
	}

	public String getType() {
		return type;
	}

	public String getRule() {
		return rule;
	}

	public void setApply(String apply) {
		this.apply = apply;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}
}
