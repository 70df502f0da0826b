/*
 * Finds the primary id field of a type once and makes it reflectively accessible.
 */
package cn.bradevik.elasticsearch.model.analysis.vo;

import cn.bradevik.elasticsearch.annotation.document.field.FieldMapping;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Objects;

import lombok.Getter;

/**
 * 返回类型的信息: 主键字段
 */
@Getter
public class ReturnDetail {

    private final Field primaryIdField;

    public ReturnDetail(Class<?> returnType) {
        // Only fields declared on the class itself are searched, not inherited ones; with several
        // marked fields the first in getDeclaredFields order is kept, and with none the field is
        // null.
        this.primaryIdField = Arrays.stream(returnType.getDeclaredFields())
                .filter(field -> {
                    FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
                    return Objects.nonNull(fieldMapping) && fieldMapping.primaryId();
                })
                .peek(field -> field.setAccessible(true))
                .findFirst().orElse(null);
    }
}
