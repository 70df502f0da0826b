package cn.bradevik.elasticsearch.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.elasticsearch.action.support.WriteRequest;

// 这里是开额外的通用配置（根据自行万业务情况添加对应的通用配置）
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface ElasticSearchConfig {

    // Defaults to false, so a method without an explicit setting runs with this switch off.
    boolean openTransactional() default false;

    // Defaults to Throwable.class, the supertype of every exception and error.
    Class<? extends Throwable> rollbackFor() default Throwable.class;

    /* The refresh policy to apply to the write request. Defaults to NONE. */
    WriteRequest.RefreshPolicy refreshPolicy() default WriteRequest.RefreshPolicy.NONE;

    /* Should return the total number of matched documents. Defaults to false. */
    boolean trackTotalHits() default false;

    /*  Number of hits fetched per scroll request. Defaults to 5000. */
    int scrollSize() default 5000;

    /*  How long the scroll search context is kept alive. Defaults to 5000. */
    long keepAlive() default 5000L;

    /* 这里是其他的额外的一些配置 */
    String requestOptions() default "default";
}
