/*
 * Wraps one plugin name, with equality and hashing on that name alone, so collections treat
 * entries with the same name as duplicates.
 */
package com.zallavia.pcbd.domain;

import java.util.Objects;

/**
 * Plugin enabled for a cloud. Equal by plugin name.
 */
public class CloudPluginDetails {
	private String pluginName;

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also accepts subclasses and returns false for null, so equals(null) is false
		// without a separate check.
		if (!(obj instanceof CloudPluginDetails)) {
			return false;
		}
		CloudPluginDetails other = (CloudPluginDetails) obj;
		return Objects.equals(pluginName, other.pluginName);
	}

	@Override
	public int hashCode() {
		// Objects.hash of one value is 31 plus its hashCode, so a null name hashes to 31, which is
		// consistent with equals treating two null names as equal.
		return Objects.hash(pluginName);
	}
}
