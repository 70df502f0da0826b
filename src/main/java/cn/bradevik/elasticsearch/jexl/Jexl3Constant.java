package cn.bradevik.elasticsearch.jexl;

import java.util.regex.Pattern;

/**
 * 模板表达式的常量: :name 为方法参数, $NAME 为仓储接口的静态字段, :user.name 为路径
 */
public final class Jexl3Constant {

    /**
     * 方法参数在 jexl 中的变量名
     */
    public static final String VAR_PREFIX = "_params";

    /**
     * 静态字段在 jexl 中的变量名
     */
    public static final String CONST_PREFIX = "_constants";

    /**
     * group 1 为前缀 : 或 $, group 2 为名称
     */
    public static final Pattern PREFIX_PATTERN = Pattern.compile("([:$])(\\w+)");

    /**
     * group 1 为 . 之后的名称
     */
    public static final Pattern MAP_PATTERN = Pattern.compile("\\.(\\w+)");

    private Jexl3Constant() {
    }
}
