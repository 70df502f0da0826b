/*
 * MyBatis Configuration that loads its mapped statements from mapper XML while it is constructed,
 * resolving each location pattern to resources and parsing each one into this configuration.
 */
package cn.bradevik.elasticsearch.mybatis;

import cn.bradevik.elasticsearch.exception.GlobalSystemException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.session.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 从 mapper xml 加载的 mybatis 配置
 */
public class ElasticSearchWithMybatisXmlConfig extends Configuration {

    public ElasticSearchWithMybatisXmlConfig(String... mapperLocations) {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        try {
            for (String mapperLocation : mapperLocations) {
                for (Resource resource : resolver.getResources(mapperLocation)) {
                    try (InputStream inputStream = resource.getInputStream()) {
                        // Each file's resource description becomes its MyBatis resource name, and
                        // this configuration's SQL fragments are shared across all parsed files.
                        new XMLMapperBuilder(inputStream, this, resource.toString(), getSqlFragments()).parse();
                    }
                }
            }
        } catch (IOException e) {
            // An IOException becomes an unchecked GlobalSystemException, so a read failure stops
            // construction.
            throw new GlobalSystemException(e);
        }
    }
}
