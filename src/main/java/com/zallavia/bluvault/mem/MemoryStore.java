package com.zallavia.bluvault.mem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values kept in the memory of this process, shared by all threads and lost on restart.
 */
public final class MemoryStore {

	private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	/** Keeps the value under the key, replacing what was there; a null value removes the key. */
	public static void add(String key, Object value) {
		if (value == null) {
			VALUES.remove(key);
		} else {
			VALUES.put(key, value);
		}
	}

	/** The value kept under the key, or null. */
	public static Object get(String key) {
		return VALUES.get(key);
	}

	public static void delete(String key) {
		VALUES.remove(key);
	}
}
