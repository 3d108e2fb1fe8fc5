package com.zallavia.paracloud.constant;

import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.dao.SettingsDao;
import com.zallavia.pcbd.domain.CloudProperties;
import com.zallavia.pcbd.domain.Proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * The settings of every cloud by cloud id. A cloud's entry is made on its first lookup from the
 * server-wide defaults, its stored cloud properties and its stored proxy, and is then kept and
 * changed in place by the services. An entry whose stored values cannot be read is handed out
 * with the defaults but not kept, so the next lookup reads them again.
 */
@Component
public class CloudConfigRegistry {

	private static final Logger logger = LogManager.getLogger(CloudConfigRegistry.class);

	private final Map<Integer, CloudConfig> configs = new ConcurrentHashMap<>();

	@Autowired
	private Environment environment;

	@Autowired
	private CloudDao cloudDao;

	@Autowired
	private SettingsDao settingsDao;

	/** The settings of the cloud; never null. */
	public CloudConfig get(int cloudId) {
		CloudConfig config = configs.get(cloudId);
		if (config != null) {
			return config;
		}
		CloudConfig created = new CloudConfig(environment);
		try {
			CloudProperties cloudProperties = cloudDao.getCloudProperties(cloudId);
			if (cloudProperties != null) {
				created.applyCloudProperties(cloudProperties);
			}
			Proxy proxy = settingsDao.getProxy(cloudId);
			if (proxy != null) {
				created.applyProxy(proxy);
			}
		} catch (RuntimeException e) {
			logger.error("Could not read the stored settings of cloud " + cloudId + ": " + e.getMessage());
			logger.trace("stored settings of cloud " + cloudId, e);
			return created;
		}
		CloudConfig previous = configs.putIfAbsent(cloudId, created);
		return previous != null ? previous : created;
	}

	/** Runs the action for every cloud that has an entry. */
	public void forEach(BiConsumer<? super Integer, ? super CloudConfig> action) {
		configs.forEach(action);
	}
}
