package com.gm.jolt.sampler.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used entries up to the capacity. Safe for several threads.
 */
public class LRUCache<K, V> {

	private final Map<K, V> map;

	public LRUCache(final int capacity) {
		map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		});
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V get(K key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}
}
