/*
 * Policy response holding a result code, which is -1 until set, and a list of PolicyModel groups,
 * which is null until set.
 */
package com.huawei.ahdp.wi.cs;

import java.util.ArrayList;

public class GetPolicyInfosRsp {

	private int resultCode = -1;

	private ArrayList<PolicyModel> policyGroups;

	public ArrayList<PolicyModel> getPolicyGroups() {
		return policyGroups;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setPolicyGroups(ArrayList<PolicyModel> policyGroups) {
		this.policyGroups = policyGroups;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

}
