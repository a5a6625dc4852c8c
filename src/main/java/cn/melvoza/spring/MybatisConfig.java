/*
 * Wires MyBatis-Plus to the shared DataSource through a session factory bean, and registers mapper
 * interfaces found by a package scan whose base package is read directly from IConfig rather than
 * the Spring environment.
 */
package cn.melvoza.spring;

import cn.melvoza.util.IConfig;

import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;

import javax.sql.DataSource;

import org.mybatis.spring.mapper.MapperScannerConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MybatisConfig {
    @Bean
    public MybatisSqlSessionFactoryBean mybatisSqlSessionFactoryBean(DataSource dataSource) {
        // MybatisSqlSessionFactoryBean is a FactoryBean, so other beans receive the
        // SqlSessionFactory it builds rather than this object.
        MybatisSqlSessionFactoryBean mybatisSqlSessionFactoryBean = new MybatisSqlSessionFactoryBean();
        mybatisSqlSessionFactoryBean.setDataSource(dataSource);
        return mybatisSqlSessionFactoryBean;
    }

    @Bean
    public MapperScannerConfigurer mapperScannerConfigurer() {
        MapperScannerConfigurer mapperScannerConfigurer = new MapperScannerConfigurer();

        // Mapper interfaces are scanned from mybatis.mapper, default cn.melvoza.mapper; interfaces
        // outside that package get no mapper bean.
        String basePackage = IConfig.getInstance().get("mybatis.mapper");
        if (basePackage == null) {
            basePackage = "cn.melvoza.mapper";
        }
        mapperScannerConfigurer.setBasePackage(basePackage);
        return mapperScannerConfigurer;
    }
}
