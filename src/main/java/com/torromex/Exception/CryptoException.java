/*
 * Checked exception for failed cryptographic operations, made from nothing, a message or a cause.
 */
package com.torromex.Exception;

/**
 * 密码运算失败时抛出的异常
 */
public class CryptoException extends Exception {

	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
