/*
 * Bouncy Castle name subclass whose getInstance turns anything ASN1Sequence.getInstance accepts
 * into this type.
 */
package com.torromex.cert;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * 证书持有者或签发者名称
 */
public class X509Name extends org.bouncycastle.asn1.x509.X509Name {

	public X509Name(ASN1Sequence seq) {
		super(seq);
	}

	public static X509Name getInstance(Object obj) {
		return new X509Name(ASN1Sequence.getInstance(obj));
	}
}
