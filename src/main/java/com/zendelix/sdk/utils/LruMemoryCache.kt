package com.zendelix.sdk.utils

import android.util.LruCache

/** Keeps at most maxSize entries in memory and drops the least recently used. */
public class LruMemoryCache<K : Any, V : Any>(maxSize: Int) : LruCache<K, V>(maxSize)
