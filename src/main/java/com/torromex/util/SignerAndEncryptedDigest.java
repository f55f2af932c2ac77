/*
 * Mutable holder that pairs a signer certificate with its raw signature bytes; setters keep the
 * references exactly as given, and getters return them.
 */
package com.torromex.util;

import com.torromex.cert.X509Certificate;

/**
 * 存放取出的签名者证书和签名值
 */
public class SignerAndEncryptedDigest {
	private X509Certificate signer;

	private byte[] encryptedDigest;

	public byte[] getEncryptedDigest() {
		return encryptedDigest;
	}

	public void setEncryptedDigest(byte[] encryptedDigest) {
		this.encryptedDigest = encryptedDigest;
	}

	public X509Certificate getSigner() {
		return signer;
	}

	public void setSigner(X509Certificate signer) {
		this.signer = signer;
	}

}
