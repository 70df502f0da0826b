/*
 * Builds and caches, for each annotated method, everything needed to evaluate a DslWithSql query:
 * the main expression and each condition expression compiled by Jexl3Analysis, the names of the
 * method's parameters, and the static field values of a class hierarchy. analysis is the entry
 * point; it does the compiling and parameter naming once per Method, pulls constants through
 * getConstantParams, and bundles all of it into a SqlAnalysisDetail. Both caches are plain maps
 * held by the instance, so results last as long as the instance and one class's constants are
 * shared by all its methods.
 */
package cn.bradevik.elasticsearch.sql;

import cn.bradevik.elasticsearch.annotation.dsl.DslParams;
import cn.bradevik.elasticsearch.annotation.dsl.sql.DslWithSql;
import cn.bradevik.elasticsearch.annotation.dsl.sql.condition.SqlCondition;
import cn.bradevik.elasticsearch.exception.GlobalSystemException;
import cn.bradevik.elasticsearch.jexl.Jexl3Analysis;
import cn.bradevik.elasticsearch.jexl.analysis.Analysis;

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

public class DslWithSqlAnalysis {

    /**
     * Per-method cache of finished results; each Method is analysed once, so later calls return
     * the same SqlAnalysisDetail instance.
     */
    private final Map<Method,SqlAnalysisDetail> methodAnalysis = new HashMap<>() ;

    /**
     * Per-class cache mapping static field name to value, reused by every method analysed against
     * the same class.
     */
    private final Map<Class<?>, Map<String,Object>> constantParamsCache = new HashMap<>();

    /**
     * Returns null for a method without DslWithSql, otherwise the cached or newly built detail;
     * clazz, not the method's declaring class, decides which static constants are read.
     */
    public SqlAnalysisDetail analysis(Class<?> clazz, Method method) {
        DslWithSql querySql = method.getAnnotation(DslWithSql.class);
        if(Objects.isNull(querySql)) return null;
        if(!this.methodAnalysis.containsKey(method)) {
            List<Analysis> analyses = new Jexl3Analysis(querySql.value()).compile();
            List<SqlCondition> sqlConditions = Arrays.asList(querySql.conditions());
            // Each condition's expression is compiled on its own and keyed by its annotation
            // object.
            Map<SqlCondition,List<Analysis>> conditionAnalyses = sqlConditions.stream().collect(Collectors.toMap(condition -> condition, condition -> new Jexl3Analysis(condition.value()).compile()));
            Parameter[] parameters = method.getParameters();
            List<String> parameterNames = new ArrayList<>(parameters.length);
            for(int i = 0; i < parameters.length; i ++) {
                Parameter parameter = parameters[i];
                DslParams annotation = parameter.getAnnotation(DslParams.class);
                // A non-blank DslParams value names the parameter; otherwise a 1-based positional
                // name is used, e.g. the third parameter without one becomes arg_3.
                if(Objects.nonNull(annotation) && StringUtils.isNotBlank(annotation.value())) {
                    parameterNames.add(annotation.value());
                } else {
                    parameterNames.add(String.format("arg_%s",i + 1));
                }
            }
            Map<String,Object> constantParams = getConstantParams(clazz);
            SqlAnalysisDetail sqlAnalysisDetail = new SqlAnalysisDetail(constantParams,parameterNames,querySql,analyses,sqlConditions,conditionAnalyses);
            this.methodAnalysis.put(method,sqlAnalysisDetail);
        }
        return this.methodAnalysis.get(method);
    }

    /**
     * 获得静态常量常量参数
     * @param clazz 类信息
     * @return 静态常量字段以及值
     */
    private Map<String,Object> getConstantParams(Class<?> clazz) {
        if(!this.constantParamsCache.containsKey(clazz)) {
            // Gathers the interfaces clazz declares directly, then clazz, then each superclass up
            // to Object; superinterfaces are not walked.
            List<Class<?>> clazzList = new ArrayList<>(Arrays.asList(clazz.getInterfaces()));
            clazzList.add(clazz);
            Class<?> superclass = clazz.getSuperclass();
            while (Objects.nonNull(superclass)) {
                clazzList.add(superclass);
                superclass = superclass.getSuperclass();
            }
            Map<String, Object> constantParams = clazzList.stream().map(n -> Arrays.asList(n.getDeclaredFields())).flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .filter(n -> !n.isSynthetic() && Modifier.isStatic(n.getModifiers()))
                    .collect(Collectors.toMap(Field::getName, field -> {
                        try {
                            field.setAccessible(true);
                            // A null target works because the field is static; reading it can
                            // trigger class initialisation.
                            return field.get(null);
                        } catch (IllegalAccessException e) {
                            throw new GlobalSystemException(e);
                        } finally {
                            assert field != null;
                            // Accessibility is switched back off after each read, whether or not
                            // the read succeeded.
                            field.setAccessible(false);
                        }
                    }));
            this.constantParamsCache.put(clazz, constantParams);
        }
        return this.constantParamsCache.get(clazz);
    }

}
