package jp.quasatro.util;

/**
 * Checked exception that only wraps another throwable as its cause.
 */
public class TkUtilException extends Exception {

    public TkUtilException(Throwable t) {
        super(t);
    }

}
