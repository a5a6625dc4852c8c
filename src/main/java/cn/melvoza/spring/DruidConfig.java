/*
 * Builds the application's Druid connection pool and a JdbcTemplate over it. The pool reads one
 * property group from IConfig, chosen by db.config, and fails startup if that group is missing or
 * empty. It attaches proxy filters for executable-SQL logging, a SQL wall whose rule directory
 * depends on database.type, and statistics with slow-query logging. Spring calls the pool's init
 * after creation and close at shutdown.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.filter.logging.Slf4jLogFilter;
import com.alibaba.druid.filter.stat.StatFilter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.wall.WallConfig;
import com.alibaba.druid.wall.WallFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库链接配置
 */
@Configuration
public class DruidConfig {
    /**
     * 数据源
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    public DataSource dataSource() throws Exception {
        List<Filter> filters = new ArrayList<Filter>();
        DruidDataSource dataSource = new DruidDataSource();

        // Without db.config, the group name is IConfig.APPLICATION_NAME and IConfig.DEFAULTMODULE
        // joined by a dot.
        String dbConfig = IConfig.getInstance().get("db.config");
        if (dbConfig == null) {
            dbConfig = IConfig.APPLICATION_NAME + "." + IConfig.DEFAULTMODULE;
        }
        System.out.println("load default database:config=" + dbConfig);
        Properties config = IConfig.getInstance().getFilterProperties(dbConfig);
        if (config == null || config.size() == 0) {
            throw new Exception("database configuration parameters not found.");
        }

        // 配置基本属性
        dataSource.setUrl(config.getProperty("database.url"));
        dataSource.setUsername(config.getProperty("database.username"));
        dataSource.setPassword(config.getProperty("database.password"));

        // 滤镜配置
        // 打印SQL
        Slf4jLogFilter slf4jLogFilter = new Slf4jLogFilter();
        // Logs statements with their parameter values filled in rather than placeholders.
        slf4jLogFilter.setStatementExecutableSqlLogEnable(true);
        filters.add(slf4jLogFilter);

        // SQL防火墙注入防御
        String dbType = config.getProperty("database.type");
        String wallDir = null;
        // A missing database.type is treated as oracle; any type outside the four listed leaves
        // the wall directory null.
        if (dbType == null) {
            dbType = "oracle";
        }
        if (dbType.equals("oracle")) {
            wallDir = "META-INF/druid/wall/oracle";
        } else if (dbType.equals("mysql")) {
            wallDir = "META-INF/druid/wall/mysql";
        } else if (dbType.equals("sqlserver")) {
            wallDir = "META-INF/druid/wall/sqlserver";
        } else if (dbType.equals("postgres")) {
            wallDir = "META-INF/druid/wall/postgres";
        }
        WallConfig wallConfig = new WallConfig();
        wallConfig.setDir(wallDir);
        // Lets statements with inline literal values pass instead of requiring parameters. init
        // loads the rule files, so it must come after setDir.
        wallConfig.setMustParameterized(false);
        wallConfig.init();
        WallFilter wallFilter = new WallFilter();
        // Druid names PostgreSQL "postgresql"; its wall directory is still "postgres".
        wallFilter.setDbType("postgres".equals(dbType) ? "postgresql" : dbType);
        wallFilter.setConfig(wallConfig);
        filters.add(wallFilter);

        // SQL统计
        String slowtime = config.getProperty("database.slowtime");
        if (slowtime == null) {
            // The default slow-SQL threshold is 5000 ms; mergeSql counts statements that differ
            // only in literal values under one statistics entry.
            slowtime = "5000";
        }
        if (slowtime != null) {
            StatFilter statFilter = new StatFilter();
            statFilter.setSlowSqlMillis(Long.parseLong(slowtime));
            statFilter.setLogSlowSql(true);
            statFilter.setMergeSql(true);
            filters.add(statFilter);
        }

        dataSource.setProxyFilters(filters);

        // 配置初始化大小、最小、最大
        dataSource.setMaxActive(Integer.parseInt(config.getProperty("database.maxactive")));
        // database.maxactive, initialsize, maxwait and minidle have no defaults. Integer.parseInt
        // and Long.parseLong throw NumberFormatException on a missing or non-numeric value, which
        // fails startup.
        dataSource.setInitialSize(Integer.parseInt(config.getProperty("database.initialsize")));
        dataSource.setMaxWait(Long.parseLong(config.getProperty("database.maxwait")));
        dataSource.setMinIdle(Integer.parseInt(config.getProperty("database.minidle")));

        // 配置检测时间
        // 1分钟(60000毫秒)空闲检测,空闲30秒(30000毫秒)关闭空闲连接
        dataSource.setTimeBetweenEvictionRunsMillis(60000);
        // With testOnBorrow off, database.validationquery runs through testWhileIdle only on
        // connections that have sat idle, not on every borrow.
        dataSource.setMinEvictableIdleTimeMillis(30000);
        dataSource.setValidationQuery(config.getProperty("database.validationquery"));
        dataSource.setTestWhileIdle(true);
        dataSource.setTestOnBorrow(false);

        // 联接游标配置
        dataSource.setPoolPreparedStatements(true);
        dataSource.setMaxOpenPreparedStatements(20);

        // 事务配置
        dataSource.setDefaultAutoCommit(false);

        // Connections start with auto-commit off, so changes made through this pool, including
        // through the JdbcTemplate, persist only when explicitly committed.
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        // Shares the pool above; JdbcTemplate borrows a connection for each operation and returns
        // it afterwards unless a transaction holds it.
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(dataSource);
        return jdbcTemplate;
    }
}
