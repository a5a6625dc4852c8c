/*
 * Wraps a Jedis connection pool for one Redis setup, either sentinel-managed or a single server.
 * Callers set a config, call initial once to build the pool, then run each operation through
 * execute, which lends a pooled connection to a command and always gives it back. The pool field
 * is shared state: it stays null until initial succeeds, so execute and close depend on initial
 * having run first.
 */
package cn.melvoza.util;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.util.Pool;

/**
 * redis数据库操作,目前支持single/sentinel<br>
 * 使用时,必须先config.setMode设定正确,并调用initial用于初始化连接池<br>
 * 业务代码通过execute模板方法执行redis操作<br>
 *
 */
public class JedisUtil {
	private static Logger logger = LoggerFactory.getLogger(JedisUtil.class);
	private JedisConfig config;
	private Pool<Jedis> pool;

	public JedisConfig getConfig() {
		return config;
	}

	public void setConfig(JedisConfig config) {
		this.config = config;
	}

	public void initial() throws Exception{
		if (config == null) {
			throw new Exception("redis config is null.");
		}
		logger.info("redis config is :" + config.toString());
		// The mode string picks the pool type. Any value other than "sentinel" or "single" makes
		// initial throw, and pool is then not assigned.
		if ("sentinel".equals(config.getMode())) {
			JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
			jedisPoolConfig.setMaxTotal(config.getMaxTotal());
			jedisPoolConfig.setMaxIdle(config.getMaxIdle());
			jedisPoolConfig.setMinIdle(config.getMinIdle());
			jedisPoolConfig.setMaxWaitMillis(config.getMaxWaitMillis());
			// Test-on-borrow, test-on-return and test-while-idle mean connections are checked as
			// they are lent, returned and while idle, in addition to the pool sizes copied from
			// the config.
			jedisPoolConfig.setTestOnBorrow(true);
			jedisPoolConfig.setTestOnReturn(true);
			jedisPoolConfig.setTestWhileIdle(true);
			// Servers is a comma-separated sentinel list. Blank entries are dropped after
			// trimming, and the Set merges repeats, so " a:1, ,a:1" gives one sentinel.
			String[] servers = config.getServers().split(",");
			Set<String> set = new HashSet<String>();
			for (int i=0;i<servers.length;i++){
				if (servers[i].trim().length()>0){
					set.add(servers[i].trim());
				}
			}
			pool = new JedisSentinelPool(config.getMastername(), set, jedisPoolConfig, config.getTimeout(), config.getPasswd(), config.getDatabase());
		} else if ("single".equals(config.getMode())) {
			String[] server = config.getServers().split(":");
			pool = new JedisPool(new JedisPoolConfig(), server[0],
					Integer.parseInt(server[1]), config.getTimeout(),
					config.getPasswd(), config.getDatabase());
		}else{
			throw new Exception("unsupported mode["+config.getMode()+"]");
		}
		logger.info("redis client is initial ok.");
	}

	public void close() {
		pool.close();
	}

	/**
	 * The finally block closes the borrowed Jedis, which hands a pooled connection back to the
	 * pool. That happens whether the command returns or throws. JedisException is logged and
	 * rethrown; other exceptions propagate without logging.
	 */
	public <T> T execute(JedisCommand<T> command) {
		Jedis jedis = null;
		T object;
		try {
			jedis = pool.getResource();
			object = command.execute(jedis);
		} catch (JedisException jedisException) {
			logger.warn("",jedisException);
			throw jedisException;
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		return object;
	}

}
