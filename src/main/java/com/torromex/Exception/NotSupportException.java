/*
 * Checked exception carrying only a message, thrown for calls that are not supported.
 */
package com.torromex.Exception;

/**
 * 调用了不支持的方法时抛出的异常
 */
public class NotSupportException extends Exception {

	public NotSupportException(String message) {
		super(message);
	}
}
