/*
 * Holds a template with ? placeholders, its arguments and a DyanmicType; getStrResult fills the
 * placeholders left to right to build the final statement text.
 */
package cn.bradevik.elasticsearch.dynamic;

import cn.bradevik.elasticsearch.constant.enumeration.DyanmicType;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * @Description 动态语句解析为sql或者是dsl语句
 */
@Data
public class DynamicExecuteResult {

    private DyanmicType type;

    private StringBuilder strResult;

    private List<Object> args;


    /**
     * Replaces the getter Lombok would generate, returning a String rather than the StringBuilder;
     * each call renders again from the builder and args.
     */
    public String getStrResult(){

        String str = strResult.toString();

        Iterator<Object> iterator = getArgs().iterator();

        StringBuilder result = new StringBuilder(str.length());
        int start = 0;
        int index;
        // Only the template is scanned, so a ? inside an inserted value is never treated as a
        // placeholder.
        while ((index = str.indexOf('?', start)) >= 0){
            // Placeholders past the last arg get an empty string; surplus args are ignored.
            Object o = "";
            if(iterator.hasNext()){
                o=iterator.next();
            }
            // SQL strings are quoted and have single quotes doubled. DSL strings have backslashes
            // and double quotes escaped, the template holding the quotes. Numbers are inserted as
            // String.valueOf.
            if (Objects.equals(type, DyanmicType.SQL) && o instanceof CharSequence){
                // 单引号加倍转义, 防止sql注入
                o =  String.format("'%s'",o.toString().replace("'", "''"));
            } else if (o instanceof CharSequence){
                // Backslashes are escaped before quotes, so the backslash added in front of a
                // quote is not doubled again: a"b becomes a\"b.
                o = o.toString().replace("\\", "\\\\").replace("\"", "\\\"");
            }
            // Example: SQL type, template name = ? with arg O'Neil renders name = 'O''Neil'; a
            // null arg renders as null.
            result.append(str, start, index).append(String.valueOf(o));
            start = index + 1;
        }
        // Appends the text after the last placeholder, or the whole template when there are no
        // placeholders.
        result.append(str.substring(start));
        return result.toString();
    }

    public DynamicExecuteResult(DyanmicType type, StringBuilder strResult, List<Object> args) {
        this.type = type;
        this.strResult = strResult;
        this.args = args;
    }
}
