/*
 * Holds what one CA's CRL download needs and what it produces: the CA certificate read at
 * construction, up to three URLs, the wait schedule, a status and the latest accepted CRL.
 * startDownload hands this object to a CRLDownloadThread, which reads the URLs and the policy.
 * That thread reports back through setDownloading, setDownloaded and setX509CRL, while other
 * threads poll getDownload_status and getX509CRL.
 */
package com.torromex.crldownload;

import com.torromex.cert.X509CRL;
import com.torromex.cert.X509Certificate;
import com.torromex.util.commonUtil;
import com.torromex.util.fileReadWrite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 一个CA的CRL下载上下文：CA证书、下载地址、重试策略、下载状态和当前的CRL
 */
public class CRLDownloadContext {

	/**
	 * @param caFilePath
	 *            String CA证书文件（DER或PEM编码），CRL文件保存在其旁边
	 * @param crlUrl_primary
	 *            String CRL主下载地址，可为null
	 * @param crlUrl_secondary
	 *            String CRL辅下载地址，可为null
	 * @param crl_in_Cert
	 *            String 用户证书中的CRL下载地址，没有主地址时使用
	 * @param retryPolicy
	 *            int[] 每次下载失败后等待的秒数
	 */
	public CRLDownloadContext(String caFilePath, String crlUrl_primary, String crlUrl_secondary, String crl_in_Cert,
			int[] retryPolicy) throws IOException, CertificateException {
		this.caFilePath = caFilePath;
		// An X.509 CertificateFactory accepts DER or PEM bytes, and the result is re-parsed into
		// this package's certificate class. An unreadable file or bad data throws from the
		// constructor.
		this.caCert = X509Certificate.getInstance((java.security.cert.X509Certificate) CertificateFactory
				.getInstance("X.509").generateCertificate(new ByteArrayInputStream(fileReadWrite.readBytesFromFile(caFilePath))));
		this.crlUrl_primary = crlUrl_primary;
		this.crlUrl_secondary = crlUrl_secondary;
		this.crl_in_Cert = crl_in_Cert;
		this.retryPolicy = retryPolicy;
	}

	/**
	 * 启动CRL下载线程
	 */
	public void startDownload() {
		// Each call starts a new thread on this same context object.
		new CRLDownloadThread(this).start();
	}

	/**
	 * CRL是否由指定的CA颁发：颁发者为CA的持有者，且签名能用CA的公钥验证
	 */
	public boolean isCRLIssuedByLegalCA(X509CRL crl, X509Certificate caCert) {
		// The name comparison runs first, so a CRL from a differently named issuer is refused
		// without a signature check. A CRL with the same issuer name but another key fails at
		// verify instead.
		if (!crl.getIssuerX500Principal().equals(caCert.getSubjectX500Principal())) {
			return false;
		}
		try {
			crl.verify(caCert.getPublicKey());
			return true;
		} catch (Exception e) {
			log.warn("(" + getCNofCA() + ")CRL签名验证失败[" + e.getMessage() + "]");
			return false;
		}
	}

	public String getCAFilePath() {
		return caFilePath;
	}

	public X509Certificate getCaCert() {
		return caCert;
	}

	public String getCNofCA() {
		return X509Certificate.GetCN(caCert);
	}

	public String getCrlFilePath() {
		return commonUtil.getCrlFileName(caFilePath);
	}

	public String getCrlUrl_primary() {
		return crlUrl_primary;
	}

	public String getCrlUrl_secondary() {
		return crlUrl_secondary;
	}

	public String getCRL_in_Cert() {
		return crl_in_Cert;
	}

	public int[] getRetryPolicy() {
		return retryPolicy;
	}

	public X509CRL getX509CRL() {
		return x509CRL;
	}

	public void setX509CRL(X509CRL x509CRL) {
		this.x509CRL = x509CRL;
	}

	/**
	 * @return int 0 未下载，1 正在下载，2 下载结束
	 */
	public int getDownload_status() {
		return download_status;
	}

	public void setDownloading() {
		download_status = 1;
	}

	public void setDownloaded() {
		download_status = 2;
	}

	private String caFilePath;
	private X509Certificate caCert;
	private String crlUrl_primary;
	private String crlUrl_secondary;
	private String crl_in_Cert;
	private int[] retryPolicy;
	/**
	 * These are volatile because the download thread writes them and other threads read them
	 * without locking.
	 */
	private volatile X509CRL x509CRL;
	private volatile int download_status = 0;

	private static Log log = LogFactory.getLog("SCCA_CERT_API");
}
