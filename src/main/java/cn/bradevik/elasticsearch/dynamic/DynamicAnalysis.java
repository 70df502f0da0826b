/*
 * Turns annotated repository methods into reusable analysis details. For a method carrying Dynamic
 * or DslWithSql, it compiles the annotation text with Jexl3Analysis, names the method parameters
 * and collects the static field values of the class hierarchy. It then bundles these into a
 * DynamicAnalysisDetail or a SqlAnalysisDetail. Each detail is built once per Method, and each
 * constant map once per class, then served from HashMap caches held by the instance, so repeat
 * calls return the same object.
 */
package cn.bradevik.elasticsearch.dynamic;

import cn.bradevik.elasticsearch.annotation.dsl.DslParams;
import cn.bradevik.elasticsearch.annotation.dsl.dynamic.Dynamic;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Analysis;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;
import cn.bradevik.elasticsearch.repository.ElasticSearchRepository;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 动态解析参数
 */

public class DynamicAnalysis {

    /**
     * Kept apart from methodAnalysis so a method with both annotations gets one cached detail of
     * each kind.
     */
    private final Map<Method, SqlAnalysisDetail> methodAnalysisWithSql = new HashMap<>();

    private final Map<Method, DynamicAnalysisDetail> methodAnalysis = new HashMap<>();

    /**
     * Static field values by class, shared by both analyses so a repository's constants are read
     * by reflection only once.
     */
    private final Map<Class<?>, Map<String, Object>> constantParamsCache = new HashMap<>();

    public DynamicAnalysisDetail analysis(Class<? extends ElasticSearchRepository<?>> clazz, Method method) {
        Dynamic dynamic = method.getAnnotation(Dynamic.class);
        // Methods without Dynamic return null and are not cached, so callers must check for null.
        if (Objects.isNull(dynamic)) {
            return null;
        }
        // The first call for a Method compiles and stores the detail; later calls skip compilation
        // and return the stored object.
        if (!methodAnalysis.containsKey(method)) {
            List<Analysis> analyses = new Jexl3Analysis(dynamic.value()).compile();
            List<String> parameterNames = getParameterWithIndex(method);
            // Static values of clazz are bundled alongside the parameter names so the compiled
            // template can see both.
            Map<String, Object> constantParams = getConstantParams(clazz);
            DynamicAnalysisDetail dynamicAnalysisDetail = new DynamicAnalysisDetail(constantParams,parameterNames, analyses, dynamic);
            methodAnalysis.put(method, dynamicAnalysisDetail);
        }
        return methodAnalysis.get(method);
    }

    /**
     * Same flow as analysis, but for DslWithSql, and clazz may be any class rather than only a
     * repository type.
     */
    public SqlAnalysisDetail analysisWithSql(Class<?> clazz, Method method) {
        DslWithSql dslWithSql = method.getAnnotation(DslWithSql.class);
        if (Objects.isNull(dslWithSql)) {
            return null;
        }
        if (!methodAnalysisWithSql.containsKey(method)) {
            List<Analysis> analyses = new Jexl3Analysis(dslWithSql.value()).compile();
            List<String> parameterNames = getParameterWithIndex(method);
            Map<String, Object> constantParams = getConstantParams(clazz);
            SqlAnalysisDetail sqlAnalysisDetail = new SqlAnalysisDetail(constantParams, parameterNames, analyses, dslWithSql);
            methodAnalysisWithSql.put(method, sqlAnalysisDetail);
        }
        return methodAnalysisWithSql.get(method);
    }

    public static List<String> getParameterWithIndex(Method method) {
        // 默认arg_1, arg_2, 如果有自定义的DslParam那么就替换
        Parameter[] parameters = method.getParameters();
        // 参数
        List<String> parameterNames = new ArrayList<>(parameters.length);
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            DslParams annotation = parameter.getAnnotation(DslParams.class);
            if(Objects.nonNull(annotation) && StringUtils.isNotBlank(annotation.value())){
                parameterNames.add(annotation.value());
            }else{
                // Numbering is 1-based, so the third parameter becomes arg_3.
                parameterNames.add(String.format("arg_%s", i + 1));
            }

        }
        return parameterNames;
    }

    /**
     * Maps each static, non-synthetic field name of the direct interfaces, the class itself and
     * every superclass to its value. A name found in two visited types makes Collectors.toMap
     * throw IllegalStateException, so names must be distinct across these types.
     */
    private Map<String, Object> getConstantParams(final Class<?> clazz) {
        if (!constantParamsCache.containsKey(clazz)) {
            // Only interfaces declared directly on clazz are visited; interfaces they extend, or
            // that superclasses implement, are skipped.
            List<Class<?>> clazzList = new ArrayList<>(Arrays.asList(clazz.getInterfaces()));
            clazzList.add(clazz);
            Class<?> superclass = clazz.getSuperclass();
            // For an interface getSuperclass is null, so nothing is added; for a class the walk
            // ends after Object.
            while (Objects.nonNull(superclass)) {
                clazzList.add(superclass);
                superclass = superclass.getSuperclass();
            }

            // 提取所有的静态字段
            Map<String, Object> constantParams = clazzList
                    .stream()
                    .map(c -> Arrays.asList(c.getDeclaredFields()))
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .filter(field -> !field.isSynthetic() && Modifier.isStatic(field.getModifiers()))
                    .collect(Collectors.toMap(Field::getName, field -> {
                        try {
                            field.setAccessible(true);
                            // A null receiver is enough because only static fields pass the
                            // filter; setAccessible above lets private constants be read.
                            return field.get(null);
                        } catch (IllegalAccessException e) {
                            // A read failure is rethrown unchecked and aborts building the whole
                            // map.
                            throw new GlobalSystemException(e);
                        } finally {
                            assert field != null;
                            // Runs whether the read succeeded or not, resetting the accessible
                            // flag.
                            field.setAccessible(false);
                        }
                    }));

            // Values are captured at first use, so later changes to non-final static fields are
            // not seen through the cache.
            constantParamsCache.put(clazz, constantParams);
        }
        return constantParamsCache.get(clazz);
    }
}
