/*
 * Regex helper whose match must cover the whole string, not just a part.
 */
package cn.bradevik.elasticsearch.util;

import java.util.regex.Pattern;

public class RegularUtil {

    public static boolean matches(String str,Pattern pattern){
        return pattern.matcher(str).matches();
    }
}
