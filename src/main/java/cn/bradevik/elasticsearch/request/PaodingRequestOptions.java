/*
 * Holds an immutable name and RequestOptions pair with Lombok-generated getters and all-argument
 * constructor; the nested subclass fixes the pair to "default" and RequestOptions.DEFAULT.
 */
package cn.bradevik.elasticsearch.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.elasticsearch.client.RequestOptions;

/**
 * 命名的请求配置, ElasticSearchConfig.requestOptions 按名称选择
 */
@Getter
@AllArgsConstructor
public class PaodingRequestOptions {

    private final String name;

    private final RequestOptions requestOptions;

    /**
     * 默认配置
     */
    public static class DefaultPaodingRequestOptions extends PaodingRequestOptions {

        public DefaultPaodingRequestOptions() {
            super("default", RequestOptions.DEFAULT);
        }
    }
}
