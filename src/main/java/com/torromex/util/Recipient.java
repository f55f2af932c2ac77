/*
 * Describes the decrypting and verifying side of digital envelopes as a base class in which every
 * operation except getCertOfRecipent throws NotSupportException. A subclass overrides just the
 * key-loading, decryption and verification methods it supports and inherits the rejection for the
 * rest. The protected key, certificate and message fields are the state such overrides share;
 * getCertOfRecipent returns certOfDecryptor as it stands.
 */
package com.torromex.util;

import com.torromex.Exception.CryptoException;
import com.torromex.Exception.NotSupportException;
import com.torromex.Exception.SignatureVerifyException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** 
 * 电子信封解密者接口
 *
 */
public abstract class Recipient {

  /**
   * Nothing in this class assigns these, so they stay null, and getCertOfRecipent returns null,
   * unless a subclass sets them.
   */
  protected PrivateKey keyOfDecryptor;
  protected X509Certificate certOfDecryptor;

  /**
   * Default algorithm name left for subclasses; inside doVerify, the parameter of the same name
   * hides this field.
   */
  protected String signAlgorithm = "MD5WithRSA";

  /**
   * Built per instance from getClass().getName(), so the message names the concrete subclass that
   * lacks the override rather than Recipient.
   */
  protected String notSupportMessage = "您调用了不支持的方法，" + getClass().getName() + "中尚未重载。";
  protected String notInitializeKeyMessage = "未指定接收者（解密证书），请先调用initCertWithKey方法。";

  public boolean doVerify(byte[] originalMessage, byte[] digestValue, X509Certificate certOfPublicKey, String signAlgorithm)
    throws NotSupportException, CryptoException
  {
    throw new NotSupportException(this.notSupportMessage); }

  public X509Certificate verifySignature(byte[] originalMessage, byte[] signedMessage) throws NotSupportException, CryptoException, SignatureVerifyException
  {
    throw new NotSupportException(this.notSupportMessage); }

  public X509Certificate verifySignature(byte[] messageWithSignature) throws NotSupportException, CryptoException, SignatureVerifyException {
    throw new NotSupportException(this.notSupportMessage); }

  public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword, String keyName, char[] keyPassword) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public void initCertWithKey(String certPemFileName, String keyPemFileName, char[] keyPassword) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public void initCertWithKey(String issuerDN, String caCertSerialNumber) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public byte[] decryptMessage(byte[] encryptedMessage) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public byte[] decryptMessageEx(byte[] encryptedMessage) throws NotSupportException, CryptoException {
    throw new NotSupportException(this.notSupportMessage); }

  public X509Certificate getCertOfRecipent() {
    return this.certOfDecryptor;
  }
  
  public void decryptFileEx(String encryptedFileName, String destinationFileName) throws NotSupportException, CryptoException {
	    throw new NotSupportException(this.notSupportMessage); }
}
