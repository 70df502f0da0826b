/*
 * Runtime exception used across the library, built either from a cause or from a message template.
 */
package cn.bradevik.elasticsearch.exception;

/**
 * <p>
 * 全局异常, message 中的每个 {} 按顺序由 args 填充
 * </p>
 */
public class GlobalSystemException extends RuntimeException {

    public GlobalSystemException(String message, Object... args) {
        super(format(message, args));
    }

    public GlobalSystemException(Throwable cause) {
        super(cause);
    }

    private static String format(String message, Object... args) {
        StringBuilder result = new StringBuilder();
        int start = 0;
        int index;
        int i = 0;
        // Stops when args run out or no {} remains, so extra args are dropped and extra {} stay as
        // text; "a {} b {}" with ["x"] gives "a x b {}".
        while (i < args.length && (index = message.indexOf("{}", start)) >= 0) {
            result.append(message, start, index).append(args[i++]);
            start = index + 2;
        }
        return result.append(message.substring(start)).toString();
    }
}
