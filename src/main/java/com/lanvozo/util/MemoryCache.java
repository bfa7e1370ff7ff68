/*
 * Map of drawables by name in which get and put share one lock, so threads never touch the map at
 * the same time; nothing here ever removes an entry.
 */
package com.lanvozo.util;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * Icons already loaded, by name. ImageLoader reads and writes it from its loader threads.
 */
public class MemoryCache {
	private HashMap<String, Drawable> mCache = new HashMap<String, Drawable>();

	public synchronized Drawable get(String name) {
		return mCache.get(name);
	}

	public synchronized void put(String name, Drawable image) {
		mCache.put(name, image);
	}
}
