/*
 * Verifies a PKCS#7/CMS signature over a piece of text and returns the signer's certificate
 * carried inside that signature. verifySignature turns the signature text into bytes, choosing
 * Base64 or hex, and passes them to verifyAndParsePkcs7. That method parses the CMS structure,
 * finds the single signer's certificate in the embedded certificate store and builds a JCA
 * Signature whose name comes from getDigestAlgorithm. It then checks the signature value. The "BC"
 * provider is added to the global Security list the first time the certificate lookup reports it
 * missing, so later calls find it already there.
 */
package com.torromex.util;

import com.torromex.Exception.CryptoException;
import com.torromex.Exception.SignatureVerifyException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class SVM2 {

    /**
     * Uses the same "SCCA_CERT_API" log category as commonUtil, so both classes write to one
     * logger.
     */
    private static Log log = LogFactory.getLog("SCCA_CERT_API");

    /**
     * 验证签名是否正确，该签名为PKCS7格式 签名须对本方法的第一个参数中的原文计算，否则抛出SignatureVerifyException
     * 本方法将返回PKCS7中的签名者的证书（X509Certificate格式）
     * 
     * @param toSignStr
     *            String,将被签名的原文
     * @param signedDataStr
     *            String,以M开头时为base64编码，否则为十六进制编码的PKCS7签名数据
     * @return X509Certificate
     * @throws SignatureVerifyException
     * @throws CryptoException
     */
    public static X509Certificate verifySignature(String toSignStr, String signedDataStr)
            throws SignatureVerifyException, CryptoException {
        // 签名值验证
        byte[] oriData = toSignStr.getBytes();
        // oriData above comes from getBytes() with the platform default charset, so the signature
        // only verifies if the signer hashed the same byte encoding of the text.
        byte[] pkcs7 = null;
        // A DER structure starts with the SEQUENCE byte 0x30, whose top six bits 001100 are index
        // 12, the Base64 letter "M"; the same bytes in hex would begin with "30", so the first
        // character tells the two encodings apart.
        if (!signedDataStr.startsWith("M")) {
            pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
        } else {
            // 以M为开头认为base64编码
            pkcs7 = Base64.decode(signedDataStr);
        }
        X509Certificate cert = null;
        try {
            // verifyAndParsePkcs7 returns com.torromex.cert.X509Certificate, and this assignment
            // compiles only because that type is a subclass of java.security.cert.X509Certificate.
            cert = verifyAndParsePkcs7(oriData, pkcs7);
        } catch (SignatureVerifyException e) {
            log.warn(e.getMessage());
            // A failed signature check is rethrown unchanged, so callers can tell it apart from
            // parsing or provider errors and still read the signer stored in it.
            throw e;
        } catch (Exception e) {
            log.warn(e.getMessage());
            // Any other failure is logged and replaced by a CryptoException built without the
            // original exception, so only the log keeps its message.
            throw new CryptoException();
        }
        return cert;
    }

    /**
     * 使用PKCS7签名数据中包含的签名者证书验证原文的签名
     * 
     * @param oriData
     *            byte[] 原文
     * @param pkcs7
     *            byte[] PKCS7格式的签名数据，其cms结构中包括签名者证书
     * @return com.torromex.cert.X509Certificate 签名者证书
     * @throws SignatureVerifyException
     *             签名值验证失败
     * @throws CryptoException
     */
    public static com.torromex.cert.X509Certificate verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7) throws NoSuchAlgorithmException, CMSException, CertStoreException, SignatureVerifyException, CryptoException {
        byte[] signatureValue = null;
        String digestAlgorithmOID = null;
        String digestEncryptionAlgorithmOID = null;
        Signature sig = null;
        com.torromex.cert.X509Certificate signerCert = null;
        CMSSignedData signedData = null;
        SignerInformation signer = null;

        // Parsing happens here, and malformed input stops the method with a CMSException before
        // any certificate lookup.
        signedData = new CMSSignedData(pkcs7);

        CertStore certs = null;
        try {
            certs = signedData.getCertificatesAndCRLs("Collection", "BC");
        } catch (NoSuchProviderException E) {
            log.warn("没有加入provide BC ，现在加入");
            // Security.addProvider appends a provider and does nothing if one with the same name
            // is already installed, so any existing "BC" entry is removed first to make sure a
            // fresh instance is added.
            if (Security.getProvider("BC") != null) {
                Security.removeProvider("BC");
            }
            Security.addProvider(new BouncyCastleProvider());
            try {
                // Retries the same lookup once now that the provider is registered.
                certs = signedData.getCertificatesAndCRLs("Collection", "BC");
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }
        }

        SignerInformationStore signers = signedData.getSignerInfos();
        Collection signerCollection = signers.getSigners();
        Iterator it = signerCollection.iterator();
        // 仅支持有一个签名者的cms对象
        if (signerCollection.size() != 1) {
            // The test is size != 1, so a CMS object with no signers is rejected by this same
            // branch.
            throw new java.lang.SecurityException("This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
        }

        // After the size check this loop runs exactly once, and the values it sets are used for
        // verification after the loop.
        while (it.hasNext()) {
            signer = (SignerInformation) it.next();
            // Only certificates matching this signer's identifier are returned, and the first
            // match is taken as the signer certificate.
            Collection certCollection = certs.getCertificates(signer.getSID());
            Iterator certIt = certCollection.iterator();
            try {
                signerCert = com.torromex.cert.X509Certificate.getInstance((X509Certificate) certIt.next());
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }

            // These two OIDs are combined by getDigestAlgorithm into the JCA algorithm name passed
            // to Signature.getInstance below.
            digestAlgorithmOID = signer.getDigestAlgOID();
            digestEncryptionAlgorithmOID = signer.getEncryptionAlgOID();
            signatureValue = signer.getSignature();
        }

        // 验证签名值是否正确
        try {
            sig = Signature.getInstance(getDigestAlgorithm(digestAlgorithmOID, digestEncryptionAlgorithmOID));
            sig.initVerify(signerCert.getPublicKey());
            // 带签名属性时签名值针对属性计算，原文摘要须与messageDigest属性一致
            byte[] signedAttributes = signer.getEncodedSignedAttributes();
            // Without signed attributes the signature covers the raw text bytes. With them, it
            // covers the DER of the attribute set.
            sig.update(signedAttributes == null ? oriData : signedAttributes);
            // Because && binds tighter than ||, the digest comparison runs only when signed
            // attributes exist; either a bad signature value or a digest mismatch leads to the
            // exception.
            if (!sig.verify(signatureValue) || signedAttributes != null
                    && !SVM.digestMatches(signer.getSignedAttributes(), MessageDigest.getInstance(digestAlgorithmOID).digest(oriData))) {
                SignatureVerifyException e = new SignatureVerifyException("Signature verify failed, "
                        + "plaintext may be falsified. Signer is " + "[" + signerCert.getSubjectDNString() + "]");
                // Attaching the signer lets a caller report whose signature failed even though the
                // method returns nothing in that case.
                e.setSigner(signerCert);
                log.warn(e.getMessage());
                throw e;
            }
            return signerCert;
        } catch (SignatureVerifyException e1) {
            throw e1;
        } catch (Exception e1) {
            log.warn(e1.getMessage());
            // Any other error here, including an unknown algorithm name, is wrapped with its cause
            // kept.
            throw new CryptoException(e1);
        }
    }

    /**
     * 根据摘要算法OID和加密算法OID组成签名算法名称
     * 
     * @param digestAlgorithm
     *            String
     * @param digestEncryptionAlgorithm
     *            String
     * @return String
     */
    private static String getDigestAlgorithm(String digestAlgorithm, String digestEncryptionAlgorithm) {
        // OIDs not listed below are kept as their dotted strings and still joined with "with".
        String da = digestAlgorithm;
        String dea = digestEncryptionAlgorithm;
        // 仅识别MD5 MD2 SHA1算法
        if (digestAlgorithm.equals("1.2.840.113549.2.5")) {
            da = "MD5";
        } else if (digestAlgorithm.equals("1.2.840.113549.2.2")) {
            da = "MD2";
        } else if (digestAlgorithm.equals("1.3.14.3.2.26")) {
            da = "SHA1";
        }
        if (digestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1")) {
            dea = "RSA";
        } else if (digestEncryptionAlgorithm.equals("1.2.840.10040.4.1")) {
            dea = "DSA";
        }
        // For example, "1.3.14.3.2.26" and "1.2.840.113549.1.1.1" give "SHA1withRSA".
        return da + "with" + dea;
    }

}
