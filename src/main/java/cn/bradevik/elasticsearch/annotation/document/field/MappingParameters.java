/*
 * Groups per-field mapping options and is nested as a member value, as FieldMapping does. The
 * switches are long values that default to -1 rather than booleans, so an unset option can be told
 * apart from any explicit value. Strings default to "", class members default to Void.class and
 * arrays default to empty, and each of these acts as the unset marker.
 */
package cn.bradevik.elasticsearch.annotation.document.field;

import cn.bradevik.elasticsearch.annotation.document.field.parameters.FieldData;
import cn.bradevik.elasticsearch.annotation.document.field.parameters.IndexPrefixes;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MappingParameters {
    // 分词器
    String analyzer() default "";
    // 是否强制转换字段值的类型
    long coerce() default -1;
    // 复制到其他字段
    String[] copy_to() default  {};
    // 是否开启 doc_values
    long doc_values() default -1;
    /**
     * -1 means unset, like the other long switches.
     */
    long enabled() default -1;
    //  是否预加载全局序号
    long eager_global_ordinals() default -1;
    //  是否支持查询-字段值排序、集合化
    FieldData[] fielddata()  default {};
    // 日期的格式
    String format() default "";
    // 字符串的最大值
    int ignore_above() default  -1;
    // 是否忽略非法值
    long ignore_malformed() default -1;
    // 是否创建索引
    long index() default -1;
    // 索引选项
    String index_options() default "";
    // 是否允许短语查询
    long index_phrases() default -1;
    /**
     * An empty array means none was given; annotation members cannot be null, so the array lets
     * this be omitted.
     */
    IndexPrefixes[]  index_prefixes() default {};
    // 多字段配置
    Class<?> fields() default Void.class;
    // 是否标准化
    long norms() default -1;
    // 空值的替换值
    String null_value() default "";
    /**
     * -1 means unset.
     */
    int  position_increment_gap() default -1;

    /**
     * Void.class is the unset marker, as with fields.
     */
    Class<?>  properties() default Void.class;
    // 得分计算的算法
    String  similarity() default "";

    /**
     * -1 when unset.
     */
    long store() default -1;
    // 词向量
    String  term_vector() default "";

    /**
     * -1 when unset.
     */
    long ignore_z_value() default -1;

    /**
     * Empty when no script is given.
     */
    String script() default "";

}
