/*
 * Keeps process-wide named counters in a static map. increment creates a counter on first use and
 * adds one. getCounterInfo reports each counter's value and resets it, so each report covers the
 * time since the previous read. Counters are never removed.
 */
package cn.melvoza.monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 计数器管理类
 */
public class CounterMan {
    private static final ConcurrentHashMap<String, AtomicLong> counterMap = new ConcurrentHashMap<String, AtomicLong>();

    /**
     * 计数器累计1
     */
    public static long increment(String item) {
        // A plain get comes first; computeIfAbsent runs only on a miss, so callers racing to
        // create the same counter share one AtomicLong.
        AtomicLong counter = counterMap.get(item);
        if (counter == null) {
            counter = counterMap.computeIfAbsent(item, k -> new AtomicLong());
        }
        return counter.incrementAndGet();
    }

    /**
     * 获取计数器信息，读取后计数器清零
     */
    public static Map<String, Long> getCounterInfo() {
        Map<String, Long> info = new HashMap<String, Long>();
        Iterator<String> it = counterMap.keySet().iterator();
        String key = null;
        while (it.hasNext()) {
            key = it.next();
            AtomicLong counter = counterMap.get(key);
            if (counter != null) {
                // getAndSet reads and zeroes in one atomic step, so any increment lands in exactly
                // one report; an untouched counter reports 0 next time.
                info.put(key, counter.getAndSet(0));
            }
        }
        return info;
    }
}
