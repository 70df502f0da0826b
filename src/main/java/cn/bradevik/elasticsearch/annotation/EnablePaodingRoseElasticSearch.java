package cn.bradevik.elasticsearch.annotation;

import cn.bradevik.elasticsearch.config.ElasticSearchConfigConfiguration;
import cn.bradevik.elasticsearch.scan.ElasticSearchRepositoryRegistrar;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Import;

/**
 * 开启 ElasticSearch 仓储: 扫描 ElasticSearchRepository 接口并注册为 bean
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import({ElasticSearchRepositoryRegistrar.class, ElasticSearchConfigConfiguration.class})
public @interface EnablePaodingRoseElasticSearch {

    /**
     * 扫描的包, 默认为注解所在类的包
     */
    String[] basePackages() default {};

    /**
     * PROXY 使用 jdk 代理, 其他使用 cglib 代理
     */
    AdviceMode mode() default AdviceMode.PROXY;

    /**
     * mybatis mapper xml 的位置, 例如 classpath*:mapper/*.xml
     */
    String[] mapperLocations() default {};
}
