/*
 * A single condition entry that @Dynamic holds in its conditions array.
 */
package cn.bradevik.elasticsearch.annotation.dsl.dynamic.condition;

public @interface DynamicCondition {

    /**
     * Required; no default.
     */
    String value();

    String splicing() default "";

    /**
     * 是否需要追加动态语法的拼接语句
     * 为true的时候会追加拼接动态语法，false则不追加 默认为true追加
     */
    boolean appendDynamicSplicing() default  true;
}
