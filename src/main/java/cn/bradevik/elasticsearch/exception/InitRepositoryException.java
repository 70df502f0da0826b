/*
 * Runtime exception for repository initialization that wraps a cause, reusing its message and
 * copying its stack trace.
 */
package cn.bradevik.elasticsearch.exception;

import org.springframework.core.NestedRuntimeException;

/**
 * <p>
 * repository init exception
 * </p>
 */
@SuppressWarnings("ALL")
public class InitRepositoryException extends NestedRuntimeException {
    public InitRepositoryException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.setStackTrace(cause.getStackTrace());
    }
}
