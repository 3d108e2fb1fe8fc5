package com.zallavia.pcbd.domain;

import java.util.Objects;

/**
 * Licensed feature of a cloud, named as in the licence ("Backup Enabled", "Sync Enabled", ...).
 * Equal by name.
 */
public class CloudCustomisableDetails {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CloudCustomisableDetails)) {
			return false;
		}
		CloudCustomisableDetails other = (CloudCustomisableDetails) obj;
		return Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}
}
