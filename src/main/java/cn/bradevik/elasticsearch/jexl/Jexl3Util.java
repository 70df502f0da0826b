/*
 * Rewrites parameter references in an expression string into JEXL map lookups, then evaluates it
 * against two maps bound under VAR_PREFIX and CONST_PREFIX, the same names toStr writes into the
 * text. asCollection and asArray turn a value of any shape into a uniform collection or array.
 */
package cn.bradevik.elasticsearch.jexl;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.lang3.math.NumberUtils;

public class Jexl3Util {

    /**
     * Works in two passes. The first wraps each non-numeric MAP_PATTERN name as ['name'] and keeps
     * numeric matches as they were. The second turns a ':' reference into VAR_PREFIX['name'] and a
     * '$' reference into CONST_PREFIX['name']; a numeric name keeps its colon as the key, so ':0'
     * looks up ':0' while ':id' looks up 'id'.
     */
    public static String toStr(String str){
        StringBuilder result = new StringBuilder(str.length() * 2);
        Matcher mapMatcher = Jexl3Constant.MAP_PATTERN.matcher(str);
        int index = 0;
        while(mapMatcher.find()){
            result.append(str, index, mapMatcher.start());
            String name = mapMatcher.group(1);
            if(!NumberUtils.isDigits(name)){
                result
                        .append("['")
                        .append(name)
                        .append("']");
            } else {
                result.append(mapMatcher.group(0));
            }
            index = mapMatcher.end();
        }
        // If the first pass built nothing, str stays as it was; otherwise the tail is appended and
        // the buffer cleared for the second pass.
        if(result.length()  != 0){
            result.append(str.substring(index));
            str = result.toString();
            result.setLength(0);
        }
        index = 0;
        Matcher matcher = Jexl3Constant.PREFIX_PATTERN.matcher(str);
        while(matcher.find()){
            result.append(str, index, matcher.start());
            String prefix = matcher.group(1);
            String name = matcher.group(2);
            if(":".equals(prefix)) {
                if(NumberUtils.isDigits(name)){
                    name = ':' + name;
                }
                result.append(Jexl3Constant.VAR_PREFIX)
                        .append("['").append(name).append("']");
            } else if("$".equals(prefix)) {
                result.append(Jexl3Constant.CONST_PREFIX)
                        .append("['").append(name).append("']");
            }
            // Resuming at the end of group 2 rather than the whole match keeps any text the
            // pattern matched after the name.
            index = matcher.end(2);
        }
        result.append(str.substring(index));
        return result.toString();
    }

    /**
     * @Description: 将对象转换成集合
     */
    public static Collection<?> asCollection(Object obj){
        // null gives an empty set and a Map gives its entries; arrays and collections are copied
        // into a list without nulls, so {1, null, 2} gives [1, 2].
        if (obj == null) {
            return Collections.emptySet();
        } else if (obj.getClass().isArray()) {
            return Arrays.stream(asArray(obj))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if(obj instanceof Collection){
            return ((Collection<?>) obj).stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else if(obj instanceof Map){
            return ((Map<?, ?>) obj).entrySet().stream()
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } else {
            return Collections.singletonList(obj);
        }
    }

    /**
     * @Description: 将对象转换成数组
     */
    public static Object[] asArray(Object obj) {
        if (obj == null) {
            return new Object[0];
        } else if (obj.getClass().isArray()) {
            Class<?> componentType = obj.getClass().getComponentType();
            // A primitive array cannot be cast to Object[], so its elements are boxed one by one;
            // int[]{1,2} becomes Integer 1 and 2.
            if (componentType.isPrimitive()) {
                int length = Array.getLength(obj);
                Object[] array = new Object[length];
                for (int i = 0; i < length; i++) {
                    array[i] = Array.get(obj, i);
                }
                return array;
            } else {
                return (Object[]) obj;
            }
        } else {
            return new Object[]{obj};
        }
    }

    /**
     * @Description: 执行表达式并返回
     */
    public static Object execute(Map<String, Object> params, Map<String, Object> constantParams, String script) {
        // A new engine and script are built on each call; nothing is cached between calls.
        JexlEngine jexlEngine = new JexlBuilder().create();
        JexlScript jexlScript = jexlEngine.createScript(script);
        JexlContext jexlContext = new MapContext();
        jexlContext.set(Jexl3Constant.VAR_PREFIX, params);
        jexlContext.set(Jexl3Constant.CONST_PREFIX, constantParams);
        return jexlScript.execute(jexlContext);
    }
}
