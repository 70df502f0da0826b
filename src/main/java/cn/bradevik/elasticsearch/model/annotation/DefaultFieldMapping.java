/*
 * Holds one shared FieldMapping with every attribute at its declared default.
 */
package cn.bradevik.elasticsearch.model.annotation;

import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * 没有 FieldMapping 注解的字段使用的默认配置
 */
public final class DefaultFieldMapping {

    public static final FieldMapping INSTANCE = AnnotationUtils.synthesizeAnnotation(FieldMapping.class);

    private DefaultFieldMapping() {
    }
}
