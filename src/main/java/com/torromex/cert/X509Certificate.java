/*
 * Certificate type built by re-parsing DER encodings, so a certificate from any provider can
 * become this class. It adds helpers that render the subject name as a string and pick out its CN.
 * Both helpers pass the subject principal through commonUtil.getX509NameString.
 */
package com.torromex.cert;

import com.torromex.util.commonUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * 证书对象，持有者名称按bouncycastle的方式整理
 */
public class X509Certificate extends X509CertificateObject {

	public X509Certificate(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
	}

	/**
	 * 由任意提供者的证书对象重新解析得到本类的证书对象
	 * 
	 * @param cert
	 *            java.security.cert.X509Certificate
	 * @return X509Certificate
	 */
	public static X509Certificate getInstance(java.security.cert.X509Certificate cert) throws CertificateException {
		try {
			// Round-trips through getEncoded. An IOException from parsing becomes a
			// CertificateParsingException that keeps only the message.
			return new X509Certificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} catch (IOException e) {
			throw new CertificateParsingException(e.getMessage());
		}
	}

	/**
	 * @return String 按bouncycastle的方式整理的证书持有者名称
	 */
	public String getSubjectDNString() {
		return commonUtil.getX509NameString(getSubjectX500Principal());
	}

	/**
	 * 取证书持有者名称中的CN
	 * 
	 * @param cert
	 *            java.security.cert.X509Certificate
	 * @return String CN，没有CN时返回null
	 */
	public static String GetCN(java.security.cert.X509Certificate cert) {
		Names names = commonUtil.parseDistinguishName(commonUtil.getX509NameString(cert.getSubjectX500Principal()), "BC");
		// The names map holds a vector of values for each attribute. Only the first CN element is
		// returned, and a subject without CN gives null.
		Vector cn = (Vector) names.get("CN");
		return cn == null ? null : (String) cn.firstElement();
	}
}
