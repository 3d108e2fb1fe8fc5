package com.zallavia.paracloud.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.zallavia.paracloud.constant.CloudConfigRegistry;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps short-lived values of one cloud, such as session tokens, in a cache shared by the whole
 * server. Each value expires on its own after the minutes given when it was added.
 */
public class CacheHelper {

	private static final Logger logger = LogManager.getLogger(CacheHelper.class);

	private static final Cache<String, TimedValue> CACHE = Caffeine.newBuilder().maximumSize(100_000)
			.expireAfter(new Expiry<String, TimedValue>() {
				@Override
				public long expireAfterCreate(String key, TimedValue value, long currentTime) {
					return value.lifetimeNanos;
				}

				@Override
				public long expireAfterUpdate(String key, TimedValue value, long currentTime, long currentDuration) {
					return value.lifetimeNanos;
				}

				@Override
				public long expireAfterRead(String key, TimedValue value, long currentTime, long currentDuration) {
					return currentDuration;
				}
			}).build();

	private final int cloudId;
	private final CloudConfigRegistry registry;

	public CacheHelper(int cloudId, CloudConfigRegistry registry) {
		this.cloudId = cloudId;
		this.registry = registry;
	}

	/** Stores the value under the key for this cloud for the given number of minutes, replacing an earlier value. */
	public void addValueToCache(String key, String value, int expiryInMinutes) {
		CACHE.put(cloudId + ":" + key, new TimedValue(value, TimeUnit.MINUTES.toNanos(Math.max(expiryInMinutes, 0))));
		if (!registry.get(cloudId).isBrevityLogging()) {
			logger.debug("cached a value of cloud " + cloudId + " for " + expiryInMinutes + " minutes");
		}
	}

	private static final class TimedValue {
		private final String value;
		private final long lifetimeNanos;

		private TimedValue(String value, long lifetimeNanos) {
			this.value = value;
			this.lifetimeNanos = lifetimeNanos;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
