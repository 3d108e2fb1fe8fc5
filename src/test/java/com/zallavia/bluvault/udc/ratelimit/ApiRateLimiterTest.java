/*
 * Checks the rate limiter bean under test properties of three tokens, refilled three at a time
 * every hour, with blocking on for sixty seconds. A second test builds a limiter by hand with one
 * token and blocking off. Each test uses a random user name, so buckets left by other runs do not
 * carry over.
 */
package com.zallavia.bluvault.udc.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.TestPropertySource;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.ratelimit.ApiRateLimiter.RateLimitResult;
import com.zallavia.paracloud.constant.CloudConfigConstant;

/**
 * A capacity of 3 with a one-hour refill means no token comes back while the test runs, so the
 * fourth call is the first refusal.
 */
@TestPropertySource(properties = { "ratelimit.capacity=3", "ratelimit.refillTokens=3", "ratelimit.refillDuration=1h",
		"ratelimit.blockEnabled=true", "ratelimit.blockDuration=60s" })
class ApiRateLimiterTest extends MongoTestSupport {

	@Autowired
	private ApiRateLimiter apiRateLimiter;

	@Test
	void allowsWhileTokensLastThenBlocksAgainstSentinel() {
		String user = "user-" + UUID.randomUUID();
		for (int i = 0; i < 3; i++) {
			assertEquals(RateLimitResult.ALLOWED, apiRateLimiter.allow("devices", "cloud1", user));
		}
		// The first refusal reports JUST_BLOCKED and any later call inside the block window
		// reports BLOCKED.
		assertEquals(RateLimitResult.JUST_BLOCKED, apiRateLimiter.allow("devices", "cloud1", user));
		assertEquals(RateLimitResult.BLOCKED, apiRateLimiter.allow("devices", "cloud1", user));
		// another user of the same api and cloud keeps a bucket of its own
		assertEquals(RateLimitResult.ALLOWED, apiRateLimiter.allow("devices", "cloud1", user + "-other"));
		// no user name is never limited
		assertEquals(RateLimitResult.ALLOWED, apiRateLimiter.allow("devices", "cloud1", ""));
	}

	@Test
	void withoutBlockingAnEmptyBucketStillRefuses(@Value("${ratelimit.masterName}") String masterName) {
		// Built by hand with capacity 1 and blocking false, reusing the bean's master name and the
		// sentinel node constant; init is called before allow, and the finally block runs shutdown
		// even when an assertion fails.
		ApiRateLimiter unblocked = new ApiRateLimiter(1, 1, "1h", masterName, CloudConfigConstant.propertyValueSentinelNodes,
				null, 10, false, "0s");
		unblocked.init();
		try {
			String user = "user-" + UUID.randomUUID();
			assertEquals(RateLimitResult.ALLOWED, unblocked.allow("devices", "cloud1", user));
			// With blocking off, the second call still finds the single-token bucket empty and is
			// refused as BLOCKED, never JUST_BLOCKED.
			assertEquals(RateLimitResult.BLOCKED, unblocked.allow("devices", "cloud1", user));
		} finally {
			unblocked.shutdown();
		}
	}
}
