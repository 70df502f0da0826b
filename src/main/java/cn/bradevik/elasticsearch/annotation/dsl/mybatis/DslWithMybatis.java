/*
 * Method annotation, retained at runtime so reflection can read it, that pairs a namespace with a
 * statement id for a query method.
 */
package cn.bradevik.elasticsearch.annotation.dsl.mybatis;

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
public @interface DslWithMybatis {

    String nameSpace();

    String id();

}
