/*
 * Runs the DruidConfig and MybatisConfig setup against a local MariaDB and a local PostgreSQL,
 * picking the database per test through IConfig keys. settings fills two key groups and the mapper
 * package before any context starts. start then names the group under db.config and boots a
 * non-web Spring context. Each database test writes through JdbcTemplate and the MyBatis mapper
 * inside one transaction, reads each row back through the other path, and expects a tautology
 * query to be refused.
 */
package cn.melvoza.db;

import static org.junit.jupiter.api.Assertions.*;

import cn.melvoza.spring.DruidConfig;
import cn.melvoza.spring.MybatisConfig;
import cn.melvoza.util.ExceptionUtil;
import cn.melvoza.util.IConfig;

import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class DbTest {
    /**
     * Shared IConfig map; keys written here are read when a context starts, so every write must
     * happen before start.
     */
    static Map<String, String> iconfig = IConfig.getInstance().getIconfig();

    /**
     * Lives in cn.melvoza.db, the package set as mybatis.mapper in settings, so the MyBatis setup
     * is expected to make NoteMapper a bean.
     */
    public interface NoteMapper {
        @Insert("insert into melvoza_note(id, text) values(#{id}, #{text})")
        int insert(@Param("id") int id, @Param("text") String text);

        @Select("select text from melvoza_note where id = #{id}")
        String find(@Param("id") int id);
    }

    @Import({DruidConfig.class, MybatisConfig.class})
    static class App {
    }

    @BeforeAll
    static void settings() {
        // Group keys are put raw as "<group>.database.<item>", while mybatis.mapper and db.config
        // go through getRealKey.
        group("mariadb.db", "jdbc:mariadb://127.0.0.1:3306/melvoza", "mysql");
        group("pg.db", "jdbc:postgresql://127.0.0.1:5432/melvoza", "postgres");
        iconfig.put(IConfig.getInstance().getRealKey("mybatis.mapper"), "cn.melvoza.db");
    }

    static void group(String group, String url, String type) {
        // Both databases get the same credentials and pool settings; only url and type differ.
        String[][] values = {{"url", url}, {"type", type}, {"username", "melvoza"}, {"password", "melvoza"},
                {"maxactive", "2"}, {"initialsize", "1"}, {"maxwait", "5000"}, {"minidle", "1"},
                {"validationquery", "select 1"}};
        for (String[] value : values) {
            iconfig.put(group + ".database." + value[0], value[1]);
        }
    }

    static ConfigurableApplicationContext start(String group) {
        // Each call overwrites db.config, so the group passed last decides which database the new
        // context uses.
        iconfig.put(IConfig.getInstance().getRealKey("db.config"), group);
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).run();
    }

    static void writeAndRead(String group) {
        try (ConfigurableApplicationContext context = start(group)) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            NoteMapper mapper = context.getBean(NoteMapper.class);
            // Both access paths run in one transaction on the context's DataSource. Dropping and
            // recreating the table each time keeps repeated runs from failing on duplicate ids.
            new TransactionTemplate(new DataSourceTransactionManager(context.getBean(DataSource.class)))
                    .executeWithoutResult(status -> {
                        jdbc.execute("drop table if exists melvoza_note");
                        jdbc.execute("create table melvoza_note (id int primary key, text varchar(40))");
                        jdbc.update("insert into melvoza_note(id, text) values(?, ?)", 1, "by jdbc");
                        mapper.insert(2, "by mapper");
                        assertEquals("by jdbc", mapper.find(1));
                        assertEquals("by mapper", jdbc.queryForObject(
                                "select text from melvoza_note where id = ?", String.class, 2));
                    });
            // The "or 1 = 1" query must be rejected. The whole stack trace is searched, so the
            // expected text may sit in any cause.
            Exception denied = assertThrows(Exception.class,
                    () -> jdbc.queryForList("select * from melvoza_note where id = 1 or 1 = 1"));
            assertTrue(ExceptionUtil.getStackTrace(denied).contains("sql injection violation"));
        }
    }

    @Test
    void mariadb() {
        writeAndRead("mariadb.db");
    }

    @Test
    void postgres() {
        writeAndRead("pg.db");
    }

    @Test
    void missingGroupStopsStartUp() {
        // "none.db" has no keys under it, so startup must fail with this message somewhere in its
        // cause chain.
        Exception failed = assertThrows(Exception.class, () -> start("none.db"));
        assertTrue(ExceptionUtil.getStackTrace(failed).contains("database configuration parameters not found."));
    }
}
