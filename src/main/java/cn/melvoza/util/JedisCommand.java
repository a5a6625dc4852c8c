package cn.melvoza.util;

import redis.clients.jedis.Jedis;

/**
 * jedis命令执行函数
 *
 */
@FunctionalInterface
public interface JedisCommand<T> {

    /**
     * @param jedis 操作redis的实例
     * @return 执行结果
     */
     T execute(Jedis jedis);
}
