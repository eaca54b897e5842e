/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package cn.com.dalrevex.fido.common;

/**
 * 自定义异常
 */
public final class CommonException extends Exception {
    private static final long serialVersionUID = -3171917831853661243L;
}
