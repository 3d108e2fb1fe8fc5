/*
 * Links one SharePoint site, by id and name, to a policy name and an auto migration flag, each
 * stored and returned as given.
 */
package com.zallavia.paracloud.element;

/**
 * A SharePoint site and its policy.
 */
public class SiteElement {
	private String policyName;

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	private String siteName;

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	private String siteId;

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	/**
	 * A primitive boolean, so a site whose flag is never set reads as false; the is getter exposes
	 * it to bean tools as autoMigrationEnabled.
	 */
	private boolean autoMigrationEnabled;

	public boolean isAutoMigrationEnabled() {
		return autoMigrationEnabled;
	}

	public void setAutoMigrationEnabled(boolean autoMigrationEnabled) {
		this.autoMigrationEnabled = autoMigrationEnabled;
	}
}
