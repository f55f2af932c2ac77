/*
 * Signs byte messages with a key and certificate loaded from a JKS or PKCS#12 file, and wraps
 * messages in CMS enveloped data for recipient certificates. Call initCertWithJKS or
 * initCertWithPKCS12 first to set keyOfSigner and certOfSigner. After that, doSign returns a raw
 * signature made with signAlgorithm, and signMessage builds a DER PKCS#7 signed-data object from
 * the same key and certificate, Base64-encoded in its String form. encryptMessage and encryptFile
 * instead envelope data for every certificate already in the public recipientCerts vector, using
 * encryptAlgorithm. All settings are public instance fields, so one instance holds one signer and
 * one recipient list, and callers can overwrite the constructor defaults.
 */
package com.torromex.util;

import com.torromex.Exception.CryptoException;
import com.torromex.Exception.NotSupportException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.jce.PKCS7SignedData;
import org.bouncycastle.util.encoders.Base64;

public class signUtil {

	/***************************************************************************
	 * 签名者的私有钥匙
	 */
	public PrivateKey keyOfSigner;

	/***************************************************************************
	 * 签名者的证书
	 */
	public X509Certificate certOfSigner;

	/***************************************************************************
	 * 签名算法
	 */
	public String signAlgorithm;

	/***************************************************************************
	 * 加密证书集合
	 */
	public Vector recipientCerts;

	/***************************************************************************
	 * 加密算法
	 */
	public String encryptAlgorithm;

	/***************************************************************************
	 * 抽象方法调用提示信息
	 */
	public String notSupportMessage;

	/***************************************************************************
	 * 提示信息：请先调用initCertWithKey方法
	 */
	public String notInitializeKeyMessage;

	/***************************************************************************
	 * 提示信息：请先调用addRecipientCert方法
	 */
	public String notAddEncryptCertMessage;

	/***************************************************************************
	 * 三重六十四比特DES加密算法标识
	 */
	public static final String DES_EDE3_CBC = "1.2.840.113549.3.7";

	/***************************************************************************
	 * 完全兼容替代DES标识
	 */
	public static final String RC2_CBC = "1.2.840.113549.3.2";

	/***************************************************************************
	 * IDEA加密算法标识
	 */
	public static final String IDEA_CBC = "1.3.6.1.4.1.188.7.1.1.2";

	/***************************************************************************
	 * CAST5-CBC加密算法标识
	 */
	public static final String CAST5_CBC = "1.2.840.113533.7.66.10";

	/***************************************************************************
	 * AES128_CBC 美国NIST颁布的AES128算法标识
	 */
	public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";

	/***************************************************************************
	 * AES192_CBC 美国NIST颁布的AES192算法标识
	 */
	public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";

	/***************************************************************************
	 * AES256_CBC 美国NIST颁布的AES256算法标识
	 */
	public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";

	/***************************************************************************
	 * 加密时使用的提供者名称，未赋值，生成CMS包时传入null
	 */
	private static String PROVIDER;

	/***************************************************************************
	 * 默认构造函数
	 */
	public signUtil() {
		// The recipient list starts empty, so encryptMessage fails until certificates have been
		// added to it.
		recipientCerts = new Vector();
		// doSign passes this name directly to Signature.getInstance, and signMessage uses the part
		// before "WITH", here "SHA1", as the digest name.
		signAlgorithm = "SHA1WithRSA";
		// The algorithm is given as an OID string, so any of the cipher OID constants above can be
		// assigned instead.
		encryptAlgorithm = CMSEnvelopedDataGenerator.DES_EDE3_CBC;

		// getClass() gives the runtime class, so a subclass's name appears in this message.
		notSupportMessage = "不支持的方法" + this.getClass().getName() + "中尚未重载.";
		notInitializeKeyMessage = "未指定发送者（签名证书），请先调用initCertWithKey方法";
		notAddEncryptCertMessage = "未指定接收者（加密证书），请先调用addRecipientCert方法";
	}

	/***************************************************************************
	 * 用指定的文件流初始化签名方的认证对象 文件流必须是JKS格式，并且证书为RSA算法
	 * 
	 * @param keyStoreFileName
	 *            String, JKS文件名称
	 * @param keyStorePassword
	 *            char[], JKS文件访问密码
	 * @param keyAlias
	 *            String, 证书条目的别名
	 * @param keyPassword
	 *            char[], 获取证书条目中隐含密钥的密码
	 */
	public void initCertWithJKS(String keyStoreFileName,
			char[] keyStorePassword, String keyAlias, char[] keyPassword)
			throws NotSupportException, CryptoException {
		FileInputStream fis;
		KeyStore keyStore;
		try {
			fis = new FileInputStream(keyStoreFileName);
			keyStore = KeyStore.getInstance("JKS");
			try {
				// The finally block closes the file even when load fails, for example on a wrong
				// password.
				keyStore.load(fis, keyStorePassword);
			} finally {
				fis.close();
			}

			// 只能用别名去收取私钥，因为不同的证书的加密算法不一样，用enums去循环来寻找，如果
			// 是用DES算法，将取不到私钥
			keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
			certOfSigner = (X509Certificate) keyStore.getCertificate(keyAlias);
		} catch (FileNotFoundException fileEx) {

			// Each checked failure below is wrapped in CryptoException with its cause kept.
			throw new CryptoException(fileEx);
		} catch (KeyStoreException e) {

			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {

			throw new CryptoException(e);
		} catch (CertificateException e) {

			throw new CryptoException(e);
		} catch (IOException e) {

			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {

			throw new CryptoException(e);
		}
	}

	/***************************************************************************
	 * 用指定的文件流初始化签名方的认证对象 文件流必须是PKCS12格式，并且证书为RSA算法
	 * 
	 * @param pfxFileName
	 *            String, PKCS12文件名称
	 * @param keyPassword
	 *            char[], PKCS12文件访问密码及获取密钥的密码
	 */
	public void initCertWithPKCS12(String pfxFileName, char[] keyPassword)
			throws NotSupportException, CryptoException {
		FileInputStream fis;
		KeyStore keyStore;
		try {
			fis = new FileInputStream(pfxFileName);
			keyStore = KeyStore.getInstance("PKCS12");
			try {
				// The same password opens the store and recovers the key.
				keyStore.load(fis, keyPassword);
			} finally {
				fis.close();
			}

			String keyAlias;
			Enumeration enums = keyStore.aliases();

			// Every key entry overwrites the two fields, so the last key entry enumerated wins. If
			// there is none, the fields keep their earlier values.
			while (enums.hasMoreElements()) {
				keyAlias = (String) enums.nextElement();
				if (keyStore.isKeyEntry(keyAlias)) {
					// PKCS12格式的密钥库别名似乎只有一个，要拿私钥，只能用别名去收取，因为不同的证书的加密算法
					// 不一样，用enums去循环来寻找，如果是用DES算法，将取不到私钥
					keyOfSigner = (PrivateKey) keyStore.getKey(keyAlias,
							keyPassword);
					certOfSigner = (X509Certificate) keyStore
							.getCertificate(keyAlias);
				}
			}

		} catch (FileNotFoundException FileEx) {

			throw new CryptoException(FileEx);
		} catch (KeyStoreException e) {

			throw new CryptoException(e);
		} catch (NoSuchAlgorithmException e) {

			throw new CryptoException(e);
		} catch (CertificateException e) {

			throw new CryptoException(e);
		} catch (IOException e) {

			throw new CryptoException(e);
		} catch (UnrecoverableKeyException e) {

			throw new CryptoException(e);
		}
	}

	/***************************************************************************
	 * 本方法用signAlgorithm指定的算法生成消息的原生签名。
	 * 
	 * @param originalMessage
	 *            byte[] 被签名明文
	 * @return byte[] 返回签名值
	 */
	public byte[] doSign(byte[] originalMessage) throws NotSupportException,
			CryptoException {
		// Both values must be set by one of the init methods first.
		if ((keyOfSigner == null) || (certOfSigner == null)) {
			throw new CryptoException(notInitializeKeyMessage);
		}
		byte[] encryptedDigest;
		try {
			// A new Signature object is made on each call, so no signing state carries over
			// between messages.
			Signature signature = Signature.getInstance(signAlgorithm);
			signature.initSign(keyOfSigner);
			signature.update(originalMessage);

			encryptedDigest = signature.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		} catch (InvalidKeyException e) {
			throw new CryptoException(e);
		} catch (SignatureException e) {
			throw new CryptoException(e);
		}
		// If the signature step returns no bytes, the method throws instead of returning null.
		if (encryptedDigest != null) {
			return encryptedDigest;
		} else {
			throw new CryptoException("签名值生成失败");
		}
	}

	/***************************************************************************
	 * 把消息的原生签名值按要求组合成PKCS7格式的签名包（base64编码）。 本方法是签名方的主要解决方案。
	 * 
	 * @param plainText
	 *            String 需要签名的消息内容
	 * @return String 经base64编码后的PKCS7格式的签名包
	 */
	public String signMessage(String plainText) throws CryptoException {
		// The text is converted with the platform default charset, the same conversion
		// SVM2.verifySignature applies to the text it checks.
		return new String(Base64.encode(signMessage(plainText.getBytes())));
	}

	/***************************************************************************
	 * 把消息的原生签名值按要求组合成PKCS7格式的签名包（DER编码）。 本方法是signMessage(String
	 * original)的基础
	 * 
	 * @param originalMessage
	 *            byte[]
	 * @return byte[]
	 */
	public byte[] signMessage(byte[] originalMessage) throws CryptoException {
		if ((keyOfSigner == null) || (certOfSigner == null)) {
			throw new CryptoException(notInitializeKeyMessage);
		}
		// The chain holds only the signer's own certificate; no issuer certificates are added.
		X509Certificate[] chain = new X509Certificate[1];
		chain[0] = certOfSigner;

		try {
			// The digest name is the text before "WITH", found case-insensitively: "SHA1WithRSA"
			// has it at index 4, giving "SHA1". Locale.ENGLISH keeps "i" from changing case by
			// locale rules. A name without "WITH" gives index -1, and the resulting substring
			// error is wrapped below.
			PKCS7SignedData p7Object = new PKCS7SignedData(keyOfSigner, chain,
					signAlgorithm.substring(0, signAlgorithm.toUpperCase(Locale.ENGLISH).indexOf("WITH")));
			// The whole message is fed in one update call before encoding.
			p7Object.update(originalMessage, 0, originalMessage.length);

			return p7Object.getEncoded();
		} catch (Exception e) {

			throw new CryptoException(e);
		}
	}

	/***************************************************************************
	 * 未实现，不做任何操作。
	 */
	public void addRecipientCerts() {
		
	}

	/***************************************************************************
	 * 用DER编码对原始消息进行加密。 该原始消息可能是用户的纯文本，也可能是编码过的签名包。 该加密消息的解密需要用户的私钥。
	 * 该私钥只有接收者自己才会掌握。
	 * 
	 * @param originalMessage
	 *            byte[] 源消息
	 * @return byte[] 加密结果
	 */
	public byte[] encryptMessage(byte[] originalMessage) throws CryptoException {
		CMSEnvelopedDataGenerator envelopedGen = new CMSEnvelopedDataGenerator();
		// An empty recipient list is rejected before any encryption starts.
		if (recipientCerts.size() == 0)
			throw new CryptoException(notAddEncryptCertMessage);
		else {
			// Each element is cast to java.security.cert.X509Certificate before the try block, so
			// an element of another type raises ClassCastException instead of CryptoException.
			for (int i = 0; i < recipientCerts.size(); i++)
				envelopedGen.addKeyTransRecipient((X509Certificate) recipientCerts
						.elementAt(i));
		}

		try {
			CMSProcessable cMSProcessable = new CMSProcessableByteArray(
					originalMessage);
			// encryptAlgorithm is passed as an OID string such as AES128_CBC.
			CMSEnvelopedData enveloped = envelopedGen.generate(cMSProcessable,
					encryptAlgorithm, PROVIDER);

			return enveloped.getEncoded();
		} catch (Exception se) {
			throw new CryptoException(se);
		}
	}

	/***************************************************************************
	 * 用约定的DER编码对文件进行加密。该加密消息的解密需要用户的私钥。 该私钥只有接收者自己才会掌握。
	 * 
	 * @param originalFileName
	 *            String 原始文件名
	 * @param destinationFileName
	 *            String 加密后保存的目标文件名
	 */
	public void encryptFile(String originalFileName, String destinationFileName)
			throws CryptoException, IOException {
		byte[] encryptedMessage, originalMessage;
		// The whole file is held in memory as one byte array, then encrypted and written in one
		// piece.
		originalMessage = fileReadWrite.readBytesFromFile(originalFileName);
		encryptedMessage = encryptMessage(originalMessage);
		fileReadWrite.saveBytesToFile(encryptedMessage, destinationFileName);
	}
}
