/*
 * Links one group, known by both groupID and groupName, to a product type and a policy name, as a
 * plain bean with no logic or checks.
 */
package com.zallavia.paracloud.element;

/**
 * Maps an identity provider group to a product and policy.
 */
public class GroupMapping {
	private String groupID;
	private String groupName;
	/**
	 * A separate identifier from groupID; nothing here relates the two or checks that either is
	 * set.
	 */
	private String id;
	private String policyName;
	private String productType;

	public String getGroupID() {
		return groupID;
	}

	public void setGroupID(String groupID) {
		this.groupID = groupID;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
