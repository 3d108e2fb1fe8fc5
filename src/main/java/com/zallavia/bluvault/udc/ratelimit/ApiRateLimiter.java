/*
 * Rate-limits calls per API, cloud and user with a Bucket4j token bucket stored in Redis behind
 * Sentinel. It can also set a Redis lock key that refuses a caller for a fixed time after a
 * violation. init must run first: it builds one Sentinel-aware Lettuce client and opens three
 * connections from it, one for bucket state, one for lock keys and one for a scheduled ping. allow
 * checks the lock, consumes a token through a bucket proxy cached in memory, and sets the lock on
 * refusal; Redis failures inside allow let the call through. shutdown closes the connections, then
 * the client, then its resources.
 */
package com.zallavia.bluvault.udc.ratelimit;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.Refill;
import io.github.bucket4j.distributed.ExpirationAfterWriteStrategy;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.github.bucket4j.redis.lettuce.cas.LettuceBasedProxyManager;
import io.lettuce.core.ClientOptions;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.SetArgs;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.event.connection.ConnectionActivatedEvent;
import io.lettuce.core.event.connection.ConnectionDeactivatedEvent;
import io.lettuce.core.metrics.CommandLatencyRecorder;
import io.lettuce.core.resource.ClientResources;
import io.lettuce.core.resource.DefaultClientResources;
import io.lettuce.core.resource.Delay;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class ApiRateLimiter {

	private static final Logger log = LoggerFactory.getLogger(ApiRateLimiter.class);

	/**
	 * ALLOWED means a token was taken or the check was skipped or failed. BLOCKED means a lock
	 * exists or a token was refused. JUST_BLOCKED means this very call created the lock.
	 */
	public enum RateLimitResult {
		ALLOWED, BLOCKED, JUST_BLOCKED
	}

	/**
	 * Durations stay raw strings here and are parsed later by parseDuration. A bad refillDuration
	 * therefore surfaces inside allow, which then fails open. A bad blockDuration makes applyBlock
	 * return false.
	 */
	private final int capacity;
	private final int refillTokens;
	private final String refillDuration;
	private final String masterName;
	private final String sentinels;
	private final String password;
	private final long ttlMinutes;
	private final boolean blockEnabled;
	private final String blockDuration;

	private ProxyManager<byte[]> proxyManager;
	private ClientResources clientResources;

	/** Sentinel-aware client that opens all Redis connections. */
	private RedisClient redisClientRef;

	/** Bucket4j CAS connection — handled by LettuceBasedProxyManager. */
	private StatefulRedisConnection<byte[], byte[]> bucket4jConnection;

	/** String connection dedicated for the heartbeat ping. */
	private StatefulRedisConnection<String, String> heartbeatConnection;

	/** String connection for block/unblock logic. */
	private StatefulRedisConnection<String, String> blockConnection;

	public ApiRateLimiter(int capacity, int refillTokens, String refillDuration, String masterName, String sentinels,
			String password, long ttlMinutes, boolean blockEnabled, String blockDuration) {
		this.capacity = capacity;
		this.refillTokens = refillTokens;
		this.refillDuration = refillDuration;
		this.masterName = masterName;
		this.sentinels = sentinels;
		this.password = password;
		this.ttlMinutes = ttlMinutes;
		this.blockEnabled = blockEnabled;
		this.blockDuration = blockDuration;
	}

	/**
	 * Counted only for the shutdown log line; reconnectionCount rises on every connection
	 * activation, including the first ones opened in init.
	 */
	private final AtomicLong reconnectionCount = new AtomicLong(0);
	private final AtomicLong heartbeatFailures = new AtomicLong(0);
	/**
	 * Bucket4j calls this supplier when it needs the bucket configuration, so buildConfig runs
	 * lazily inside allow rather than in init.
	 */
	private Supplier<BucketConfiguration> bucketConfigSupplier;

	// Hot cache = performance; Redis = consistency & distributed persistence
	private final Cache<String, Bucket> bucketCache = Caffeine.newBuilder().maximumSize(10_000)
			.expireAfterAccess(Duration.ofMinutes(30)).build();

	@PostConstruct
	public void init() {

		Configurator.setLevel("io.lettuce.core.protocol", Level.WARN);

		bucketConfigSupplier = this::buildConfig;

		clientResources = DefaultClientResources.builder().reconnectDelay(Delay.exponential())
				.commandLatencyRecorder(CommandLatencyRecorder.disabled()).build();

		// The event bus is shared by every connection of the client, so one subscription covers
		// the heartbeat, block and bucket connections.
		clientResources.eventBus().get().subscribe(event -> {
			if (event instanceof ConnectionActivatedEvent) {
				reconnectionCount.incrementAndGet();
				log.info("Redis connection activated");
			} else if (event instanceof ConnectionDeactivatedEvent) {
				// Lettuce will auto-reconnect on its own — just log, do NOT resubscribe.
				log.warn("Redis connection deactivated — will auto-reconnect");
			}
		});

		// With these keep-alive values a silent peer is noticed after about 30 s idle plus 3
		// probes at 10 s, roughly 60 s.
		SocketOptions socketOptions = SocketOptions.builder()
				.keepAlive(SocketOptions.KeepAliveOptions.builder().enable(true).idle(Duration.ofSeconds(30))
						.interval(Duration.ofSeconds(10)).count(3).build())
				.tcpNoDelay(true).connectTimeout(Duration.ofSeconds(5)).build();

		// ACCEPT_COMMANDS queues commands while disconnected; enabled timeout options make them
		// fail after the 10 s URI timeout instead of waiting forever.
		ClientOptions clientOptions = ClientOptions.builder().socketOptions(socketOptions)
				.timeoutOptions(TimeoutOptions.enabled()).autoReconnect(true).pingBeforeActivateConnection(true)
				.disconnectedBehavior(ClientOptions.DisconnectedBehavior.ACCEPT_COMMANDS).publishOnScheduler(true)
				.cancelCommandsOnReconnectFailure(false).build();

		RedisURI.Builder builder = RedisURI.builder().withSentinelMasterId(masterName).withClientName("udc-bucket4j")
				.withTimeout(Duration.ofSeconds(10));

		for (String node : sentinels.split(",")) {
			node = node.trim();
			String[] parts = node.replace("redis://", "").split(":");
			builder.withSentinel(parts[0], Integer.parseInt(parts[1]));
		}

		if (password != null && !password.isBlank()) {
			builder.withPassword(password.toCharArray());
		}

		redisClientRef = RedisClient.create(clientResources, builder.build());
		redisClientRef.setOptions(clientOptions);

		// Open the heartbeat, block and Bucket4j connections
		openHeartbeatConnection();

		// Only isBlocked and applyBlock use this connection, which keeps the lock commands off the
		// ping and bucket connections.
		blockConnection = redisClientRef.connect(RedisCodec.of(StringCodec.UTF8, StringCodec.UTF8));

		bucket4jConnection = redisClientRef.connect(ByteArrayCodec.INSTANCE);

		// Each bucket key in Redis expires ttlMinutes after its last write, so idle callers' state
		// disappears on its own.
		proxyManager = LettuceBasedProxyManager.builderFor(bucket4jConnection)
				.withExpirationStrategy(ExpirationAfterWriteStrategy.fixedTimeToLive(Duration.ofMinutes(ttlMinutes)))
				.build();

		log.info(
				"ApiRateLimiter initialized capacity={} refillTokens={} refillDuration={} ttlMinutes={} blockEnabled={} blockDuration={}",
				capacity, refillTokens, refillDuration, ttlMinutes, blockEnabled, blockDuration);
	}

	/**
	 * Heartbeat ping every 30 seconds. If the connection has died, we open a new
	 * one — we never tear down the entire client.
	 */
	@Scheduled(fixedRate = 30000)
	public void heartbeat() {
		try {
			// A connection is replaced only when it is missing or closed; an open connection whose
			// ping fails is kept and retried on the next tick.
			if (heartbeatConnection == null || !heartbeatConnection.isOpen()) {
				openHeartbeatConnection();
			}
			heartbeatConnection.sync().ping();
			log.trace("Heartbeat ping OK");
		} catch (Exception e) {
			heartbeatFailures.incrementAndGet();
			log.warn("Heartbeat ping failed: {}", e.getMessage());
			// Next tick will reconnect automatically
		}
	}

	/**
	 * Synchronized because init and the scheduled heartbeat both call it. The old connection is
	 * closed before the new one is assigned. A connect failure throws, which aborts init or is
	 * caught by heartbeat.
	 */
	private synchronized void openHeartbeatConnection() {
		try {
			if (heartbeatConnection != null) {
				heartbeatConnection.close();
			}
		} catch (Exception ignored) {
			// stale connection, no need to handle
		}
		heartbeatConnection = redisClientRef.connect(RedisCodec.of(StringCodec.UTF8, StringCodec.UTF8));
		log.info("Heartbeat connection opened");
	}

	// ---------------- RATE LIMIT CHECK ----------------

	public RateLimitResult allow(String apiName, String cloudName, String username) {

		// A missing or blank username bypasses all limiting and never touches Redis.
		if (username == null || username.isBlank()) {
			return RateLimitResult.ALLOWED;
		}

		// For api "list", cloud "east" and user "u1", the cache key is "list:east:u1", the bucket
		// key is "rl:list:east:u1" and the lock key is "rl:block:list:east:u1".
		String cacheKey = apiName + ":" + cloudName + ":" + username;
		String blockKey = "rl:block:" + apiName + ":" + cloudName + ":" + username;

		try {
			if (blockEnabled && isBlocked(blockKey)) {
				log.warn("Account/API lock active api={} cloud={} user={}", apiName, cloudName, username);
				return RateLimitResult.BLOCKED;
			}

			byte[] redisKey = ("rl:" + apiName + ":" + cloudName + ":" + username).getBytes(StandardCharsets.UTF_8);

			// The cache only saves rebuilding the proxy. The token count stays in Redis under
			// redisKey, so all instances share one bucket per key.
			Bucket bucket = bucketCache.get(cacheKey, k -> proxyManager.builder().build(redisKey, bucketConfigSupplier));

			boolean allowed = bucket.tryConsume(1);
			// A refused token with blocking off returns BLOCKED without applying a lock.
			if (!allowed && blockEnabled) {
				// SET NX succeeds for only one of several concurrent violators; the others get
				// BLOCKED. A failed SET also gives BLOCKED.
				boolean newlyBlocked = applyBlock(blockKey);
				log.warn("Rate limit violated → lock applied api={} cloud={} user={} duration={}", apiName, cloudName,
						username, blockDuration);

				return newlyBlocked ? RateLimitResult.JUST_BLOCKED : RateLimitResult.BLOCKED;
			}

			return allowed ? RateLimitResult.ALLOWED : RateLimitResult.BLOCKED;

		} catch (Exception ex) {
			// Failing open means any Redis or configuration error, including a bad refillDuration,
			// results in ALLOWED.
			log.error("Rate-limit check failed — failing open. api={} cloud={} user={} error={}", apiName, cloudName,
					username, ex.getMessage(), ex);
			return RateLimitResult.ALLOWED;
		}
	}

	private boolean isBlocked(String key) {
		try {
			// The lock key's mere existence blocks; its value is never read. A Redis error counts
			// as not blocked, and the bucket check still runs.
			return blockConnection.sync().exists(key) > 0;
		} catch (Exception e) {
			log.warn("Block check failed — fail open {}", e.getMessage());
			return false;
		}
	}

	private boolean applyBlock(String key) {
		try {
			Duration d = parseDuration(blockDuration);
			// EX makes Redis remove the lock after the parsed duration. NX leaves an existing
			// lock's expiry unchanged, so repeated violations do not extend it.
			String result = blockConnection.sync().set(key, "1", SetArgs.Builder.ex(d.getSeconds()).nx());
			// Redis answers OK only when the key was newly created; otherwise the reply is not
			// "OK", so this returns false.
			return "OK".equals(result);
		} catch (Exception e) {
			log.warn("Failed to apply block {}", e.getMessage());
			return false;
		}
	}

	private BucketConfiguration buildConfig() {
		Duration duration = parseDuration(refillDuration);
		// With capacity 100, refillTokens 10 and "1m", the bucket starts full at 100 and gains 10
		// tokens at once after each whole minute, never above 100.
		Bandwidth limit = Bandwidth.classic(capacity, Refill.intervally(refillTokens, duration));
		return BucketConfiguration.builder().addLimit(limit).build();
	}

	private Duration parseDuration(String durationStr) {
		// Only a trailing s, m, h or d is accepted: "15m" gives 15 minutes. A bare number throws
		// IllegalArgumentException, and a non-numeric prefix throws NumberFormatException from
		// parseLong.
		durationStr = durationStr.toLowerCase().trim();
		if (durationStr.endsWith("s"))
			return Duration.ofSeconds(Long.parseLong(durationStr.replace("s", "")));
		else if (durationStr.endsWith("m"))
			return Duration.ofMinutes(Long.parseLong(durationStr.replace("m", "")));
		else if (durationStr.endsWith("h"))
			return Duration.ofHours(Long.parseLong(durationStr.replace("h", "")));
		else if (durationStr.endsWith("d"))
			return Duration.ofDays(Long.parseLong(durationStr.replace("d", "")));
		else
			throw new IllegalArgumentException("Invalid duration format: " + durationStr);
	}

	@PreDestroy
	public void shutdown() {
		log.info("ApiRateLimiter shutting down heartbeatFailures={} reconnections={}", heartbeatFailures.get(),
				reconnectionCount.get());

		// Close connections before shutting down the client
		try {
			if (heartbeatConnection != null)
				heartbeatConnection.close();
		} catch (Exception ignored) {
		}
		try {
			if (blockConnection != null)
				blockConnection.close();
		} catch (Exception ignored) {
		}
		try {
			if (bucket4jConnection != null)
				bucket4jConnection.close();
		} catch (Exception ignored) {
		}
		try {
			if (redisClientRef != null)
				redisClientRef.shutdown();
		} catch (Exception ignored) {
		}
		try {
			if (clientResources != null)
				clientResources.shutdown();
		} catch (Exception ignored) {
		}
	}
}
