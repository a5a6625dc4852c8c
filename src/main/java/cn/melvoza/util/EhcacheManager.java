/*
 * Wraps an Ehcache manager holding one default String-to-Object cache plus named caches added
 * later. initial() must run before any other call: it builds the manager with the default cache,
 * whose entries live defaultTimeout seconds, so setDefaultTimeout only matters if called before
 * it. The single-key get and two-argument set use the default cache; the overloads taking a cache
 * name look it up in the caches map filled by addCache.
 */
package cn.melvoza.util;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Ehcache缓存组件
 */
public class EhcacheManager {

    private CacheManager cacheManager = null;
    private Cache<String, Object> defaultCache;
    private int defaultTimeout = 300; // 秒
    private Map<String, Cache> caches = new HashMap<String, Cache>();

    public int getDefaultTimeout() {
        return defaultTimeout;
    }

    public void setDefaultTimeout(int defaultTimeout) {
        this.defaultTimeout = defaultTimeout;
    }

    public void initial() throws Exception {

        // create a manager
        this.cacheManager = CacheManagerBuilder.newCacheManagerBuilder()
                     .withCache("default", CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, Object.class, ResourcePoolsBuilder.heap(100)).withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(defaultTimeout)))
                     .build()).build(true);

        this.defaultCache = this.cacheManager.getCache("default", String.class, Object.class);
    }

    public <K, V> void addCache(String name, long liveExpiration, final Class<K> kClass, final Class<V> vClass) {

        // If the manager already has a cache under this name with these types, nothing is created
        // and the caches map is left as it was.
        if (this.cacheManager.getCache(name, kClass, vClass) != null) {
            return; // 已经存在
        }

        // Each named cache holds at most 100 heap entries, each living liveExpiration seconds
        // after it is written.
        Cache cache = this.cacheManager.createCache(name, CacheConfigurationBuilder.newCacheConfigurationBuilder(kClass, vClass, ResourcePoolsBuilder.heap(100)).withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(liveExpiration))).build());

        this.caches.put(name, cache);
    }

    public Object get(String key) {
        return this.defaultCache.get(key);
    }

    public void set(String key, Object object) {
        this.defaultCache.put(key, object);
    }

    @SuppressWarnings("unchecked")
    public <K, V> V get(String name, K k) {
        // A name never registered through addCache makes caches.get return null, so this call
        // throws NullPointerException.
        return (V)this.caches.get(name).get(k);
    }

    @SuppressWarnings("unchecked")
    public <K, V> void set(String cacheName, K k, V v) {
        this.caches.get(cacheName).put(k, v);
    }

}
