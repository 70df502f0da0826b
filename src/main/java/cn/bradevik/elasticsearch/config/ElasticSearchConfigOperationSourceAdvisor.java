/*
 * Spring AOP advisor that is also its own interceptor: matches picks methods carrying
 * @ElasticSearchConfig, and invoke installs a ThreadLocalDetail holding that config's options for
 * the length of the call. With openTransactional the detail carries a new BulkRequest, and commit
 * sends whatever it holds in one bulk call after the method ends. The previous detail is put back
 * in finally, so nested annotated calls each get their own settings and their own bulk.
 */
package cn.bradevik.elasticsearch.config;

import cn.bradevik.elasticsearch.annotation.ElasticSearchConfig;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.request.PaodingRequestOptions;
import cn.bradevik.elasticsearch.thread.ThreadLocalDetail;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcutAdvisor;
import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * 对 ElasticSearchConfig 注解的方法生效: 调用期间设置当前线程的配置, 开启事务时收集写请求并在方法返回后一次提交
 */
public class ElasticSearchConfigOperationSourceAdvisor extends StaticMethodMatcherPointcutAdvisor implements MethodInterceptor {

    private final RestHighLevelClient restHighLevelClient;

    private final Map<String, PaodingRequestOptions> paodingRequestOptions;

    public ElasticSearchConfigOperationSourceAdvisor(RestHighLevelClient restHighLevelClient, List<PaodingRequestOptions> paodingRequestOptions) {
        this.restHighLevelClient = restHighLevelClient;
        // Indexes the options by name; when two share a name the first in the list wins instead of
        // raising a duplicate-key error.
        this.paodingRequestOptions = paodingRequestOptions.stream()
                .collect(Collectors.toMap(PaodingRequestOptions::getName, Function.identity(), (first, second) -> first));
        // The advisor is its own advice, so pointcut and interceptor are the same object.
        setAdvice(this);
    }

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return Objects.nonNull(find(method, targetClass));
    }

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object target = invocation.getThis();
        // With no target, find looks at the invoked method alone.
        ElasticSearchConfig config = find(invocation.getMethod(), Objects.isNull(target) ? null : target.getClass());
        // A name with no registered options fails the call before the method runs.
        PaodingRequestOptions requestOptions = paodingRequestOptions.get(config.requestOptions());
        if (Objects.isNull(requestOptions)) {
            throw new GlobalSystemException("未找到名称为{}的PaodingRequestOptions", config.requestOptions());
        }
        // Saved so an outer annotated call gets its own settings back when this one ends.
        ThreadLocalDetail previous = ThreadLocalDetail.current();
        // Without a transaction no bulk is kept, and commit returns at once.
        BulkRequest bulkRequest = config.openTransactional() ? new BulkRequest().setRefreshPolicy(config.refreshPolicy()) : null;
        ThreadLocalDetail.set(new ThreadLocalDetail(config.trackTotalHits(), config.scrollSize(), config.keepAlive(),
                requestOptions.getRequestOptions(), config.refreshPolicy(), bulkRequest));
        try {
            Object result = invocation.proceed();
            // Writes collected during proceed go out here, once the method has returned normally.
            commit(bulkRequest);
            return result;
        } catch (Throwable e) {
            // 不是 rollbackFor 的异常依然提交
            if (!config.rollbackFor().isInstance(e)) {
                // rollbackFor is tested with isInstance, so its subclasses also skip this commit
                // and the buffered writes are dropped.
                commit(bulkRequest);
            }
            throw e;
        } finally {
            ThreadLocalDetail.set(previous);
        }
    }

    private void commit(BulkRequest bulkRequest) throws Exception {
        // A null bulk (no transaction) or an empty one sends no request.
        if (Objects.isNull(bulkRequest) || bulkRequest.numberOfActions() == 0) {
            return;
        }
        // Uses the request options of the detail still installed, since finally resets it only
        // after this returns.
        BulkResponse bulkResponse = restHighLevelClient.bulk(bulkRequest, ThreadLocalDetail.requestOptions());
        // bulk itself does not throw for per-item failures, so they are checked here and raised
        // with the combined failure message.
        if (bulkResponse.hasFailures()) {
            throw new GlobalSystemException(bulkResponse.buildFailureMessage());
        }
    }

    /**
     * 方法或者接口方法上的注解
     */
    private static ElasticSearchConfig find(Method method, Class<?> targetClass) {
        // Looks first at the implementation method in the target class, so an annotation there
        // wins; otherwise at the invoked method, e.g. the interface declaration.
        ElasticSearchConfig config = AnnotatedElementUtils.findMergedAnnotation(AopUtils.getMostSpecificMethod(method, targetClass), ElasticSearchConfig.class);
        return Objects.nonNull(config) ? config : AnnotatedElementUtils.findMergedAnnotation(method, ElasticSearchConfig.class);
    }
}
