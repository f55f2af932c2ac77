/*
 * Checked exception for a rejected signature. The signer certificate is attached afterwards
 * through setSigner and stays null until then.
 */
package com.torromex.Exception;

import com.torromex.cert.X509Certificate;

/**
 * 签名值验证失败时抛出的异常，携带签名者证书
 */
public class SignatureVerifyException extends Exception {

	private X509Certificate signer;

	public SignatureVerifyException(String message) {
		super(message);
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}
}
