/*
 * Builds the single ApiRateLimiter bean from rateLimit.properties. It also turns on scheduling,
 * which drives the limiter's heartbeat. The Sentinel node list comes from a shared constant, and
 * the Redis password comes from a secret store only when a SecretClient bean is present.
 */
package com.zallavia.bluvault.udc.ratelimit;

import com.azure.security.keyvault.secrets.SecretClient;
import com.zallavia.paracloud.constant.CloudConfigConstant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
@PropertySource("classpath:rateLimit.properties")
public class RateLimitConfig {

	/**
	 * Declared static so Spring can create this placeholder post-processor before the
	 * configuration instance, letting the ${...} values below resolve.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer placeholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	/**
	 * Optional injection: without this bean the password stays null and the limiter connects
	 * without authentication.
	 */
	@Autowired(required = false)
	private SecretClient secretClientForSyncUploadToBlob;

	@Bean
	public ApiRateLimiter apiRateLimiter(@Value("${ratelimit.capacity}") int capacity,
			@Value("${ratelimit.refillTokens}") int refillTokens,
			@Value("${ratelimit.refillDuration}") String refillDuration,
			@Value("${ratelimit.masterName}") String masterName, @Value("${ratelimit.ttlMinutes}") long ttlMinutes,
			@Value("${ratelimit.blockEnabled:false}") boolean blockEnabled,
			@Value("${ratelimit.blockDuration:0s}") String blockDuration) {

		String password = null;

		if (secretClientForSyncUploadToBlob != null) {
			// Reads the secret named "redis-sentinel-password" at bean creation; a failure here
			// throws and prevents the limiter from being created.
			password = secretClientForSyncUploadToBlob.getSecret("redis-sentinel-password").getValue();
		}

		// Must be a comma-separated list of host:port entries, as ApiRateLimiter.init splits and
		// parses it.
		String sentinels = CloudConfigConstant.propertyValueSentinelNodes;

		return new ApiRateLimiter(capacity, refillTokens, refillDuration, masterName, sentinels, password, ttlMinutes,
				blockEnabled, blockDuration);
	}
}
