/*
 * One entry of DslWithSql.conditions: its text, a splicing word defaulting to and, and appendWhere
 * defaulting to true.
 */
package cn.bradevik.elasticsearch.annotation.dsl.sql.condition;

public @interface SqlCondition {

    String value();

    String splicing() default "and";

    boolean appendWhere() default true;

}
