/*
 * Runtime method annotation holding a statement template in value plus optional SqlCondition
 * entries; DynamicAnalysis.analysisWithSql compiles value with Jexl3Analysis once per method.
 */
package cn.bradevik.elasticsearch.annotation.dsl.sql;

import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface DslWithSql {

    String value();

    SqlCondition[] conditions() default {};

}
