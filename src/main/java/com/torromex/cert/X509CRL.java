/*
 * Builds a revocation list from DER bytes, from a file or from a download, and tells whether the
 * current time falls between its two update times. The file route and the URL route both end in
 * getInstance, which parses the bytes with Bouncy Castle and wraps the result in this subclass.
 * The URL route falls back to a second address when the first one fails for any reason.
 */
package com.torromex.cert;

import com.torromex.util.fileReadWrite;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CRLException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.X509CRLObject;

/**
 * 证书吊销列表，可从DER编码、文件或URL得到
 */
public class X509CRL extends X509CRLObject {

	private X509CRL(CertificateList c) throws CRLException {
		super(c);
	}

	/**
	 * @param der
	 *            byte[] DER编码的CRL
	 * @return X509CRL
	 */
	public static X509CRL getInstance(byte[] der) throws IOException, CRLException {
		return new X509CRL(CertificateList.getInstance(ASN1Object.fromByteArray(der)));
	}

	/**
	 * @param path
	 *            String DER编码的CRL文件
	 * @return X509CRL
	 */
	public static X509CRL getInstanceFromFile(String path) throws IOException, CRLException {
		return getInstance(fileReadWrite.readBytesFromFile(path));
	}

	/**
	 * 从主地址下载CRL，失败且有辅地址时从辅地址下载
	 * 
	 * @param primaryUrl
	 *            String 主地址
	 * @param secondaryUrl
	 *            String 辅地址，可为null
	 * @return X509CRL
	 */
	public static X509CRL getInstanceFromURL(String primaryUrl, String secondaryUrl) throws IOException, CRLException {
		// Any failure of the primary, whether network or parsing, moves on to the secondary. With
		// no secondary, the primary's exception is rethrown unchanged.
		try {
			return getInstance(download(primaryUrl));
		} catch (Exception e) {
			if (secondaryUrl == null) {
				throw e;
			}
			log.warn("从" + primaryUrl + "下载CRL失败[" + e.getMessage() + "]，改从" + secondaryUrl + "下载");
			return getInstance(download(secondaryUrl));
		}
	}

	private static byte[] download(String url) throws IOException {
		// The whole response body is held in memory, and the stream is closed even when reading
		// fails.
		InputStream in = new URL(url).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * 当前时间是否在本次更新与下次更新之间
	 * 
	 * @return boolean
	 */
	public boolean isOnValidPeriod() {
		Date now = new Date();
		// Both ends count as inside the period. With thisUpdate yesterday and nextUpdate tomorrow
		// the result is true; with nextUpdate yesterday it is false.
		return !(now.before(getThisUpdate()) || now.after(getNextUpdate()));
	}

	private static Log log = LogFactory.getLog("SCCA_CERT_API");
}
