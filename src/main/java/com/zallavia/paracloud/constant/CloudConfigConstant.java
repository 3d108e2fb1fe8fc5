package com.zallavia.paracloud.constant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Server-wide settings read from the Spring environment: the Redis Sentinel nodes of the rate
 * limiter (cloud.redis.sentinel-nodes) and the database host sent to the API gateway
 * (cloud.db.host, else spring.data.mongodb.host). As a bean factory post-processor it sets them
 * before any ordinary bean, such as the rate limiter, is created.
 */
@Component
public class CloudConfigConstant implements BeanFactoryPostProcessor {

	private static final Logger logger = LogManager.getLogger(CloudConfigConstant.class);

	private static final String DEFAULT_SENTINEL_NODES = "127.0.0.1:26379";
	private static final String DEFAULT_DB_HOST = "127.0.0.1";

	/** Comma separated host:port list of the Redis Sentinels. */
	public static volatile String propertyValueSentinelNodes = DEFAULT_SENTINEL_NODES;

	/** Host of the main database, sent to the API gateway as hostName. */
	public static volatile String propertyValueDBZallaVia = DEFAULT_DB_HOST;

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
		Environment environment = beanFactory.getBean(Environment.class);
		propertyValueSentinelNodes = environment.getProperty("cloud.redis.sentinel-nodes", DEFAULT_SENTINEL_NODES);
		propertyValueDBZallaVia = environment.getProperty("cloud.db.host",
				environment.getProperty("spring.data.mongodb.host", DEFAULT_DB_HOST));
		logger.debug("sentinel nodes " + propertyValueSentinelNodes + ", db host " + propertyValueDBZallaVia);
	}
}
