/*
 * Verifies a PKCS#7 signed-data blob and reports its signer certificate or the signer's encrypted
 * digest. The public entry points accept the blob as hex or Base64 text and the signed content as
 * a string, a byte array, a file or nothing, and all of them end in a verifyAndParsePkcs7
 * overload. Those parse the ContentInfo, require exactly one SignerInfo, find its certificate
 * among those embedded by issuer and serial number, and check the signature over the content or
 * over its authenticated attributes, in which case digestMatches also ties the content to the
 * messageDigest attribute. No state is kept between calls.
 */
package com.torromex.util;

import com.torromex.Exception.CryptoException;
import com.torromex.Exception.SignatureVerifyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementing PKCSObjectIdentifiers brings its constants into scope, which is where signedData
 * and pkcs_9_at_messageDigest below come from.
 */
public class SVM
  implements PKCSObjectIdentifiers
{
  private static final String ID_PKCS7_DATA = "1.2.840.113549.1.7.1";
  private static final String ID_PKCS7_SIGNED_DATA = "1.2.840.113549.1.7.2";
  private static final String ID_MD5 = "1.2.840.113549.2.5";
  private static final String ID_MD2 = "1.2.840.113549.2.2";
  private static final String ID_SHA1 = "1.3.14.3.2.26";
  private static final String ID_RSA = "1.2.840.113549.1.1.1";
  private static final String ID_DSA = "1.2.840.10040.4.1";

  public static X509Certificate verifySignature(String toSignStr, String signedDataStr)
    throws SignatureVerifyException, CryptoException
  {
    // getBytes uses the platform default charset, so signer and verifier must encode the text
    // alike or the digests differ.
    byte[] oriData = toSignStr.getBytes();
    byte[] pkcs7 = null;
    // A DER SEQUENCE starts with byte 0x30, whose top six bits 001100 give Base64 'M', while its
    // hex form starts with '3'; that first character picks the decoder.
    if (!signedDataStr.startsWith("M"))
      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
    else {
      pkcs7 = Base64.decode(signedDataStr);
    }
    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
    return signerAndEncryptedDigest.getSigner();
  }

  public static X509Certificate verifySignature(byte[] oriData, String signedDataStr)
    throws SignatureVerifyException, CryptoException
  {
    byte[] pkcs7 = null;
    if (!signedDataStr.startsWith("M"))
      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
    else {
      pkcs7 = Base64.decode(signedDataStr);
    }
    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
    return signerAndEncryptedDigest.getSigner();
  }
  
  /**
   * The file is streamed in verifyAndParsePkcs7(File, byte[]) instead of being loaded into memory,
   * and read errors surface as IOException.
   */
  public static X509Certificate verifySignature(File file, String signedDataStr)
  throws SignatureVerifyException, CryptoException,IOException
  {
	    byte[] pkcs7 = null;
	    if (!signedDataStr.startsWith("M"))
	      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
	    else {
	      pkcs7 = Base64.decode(signedDataStr);
	    }
	    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(file, pkcs7);
	    return signerAndEncryptedDigest.getSigner();
	  }
  public static X509Certificate verifySignature(String signedDataStr)
    throws SignatureVerifyException, CryptoException
  {
    // An empty array tells verifyAndParsePkcs7 to verify the content embedded in the PKCS#7 object
    // itself.
    byte[] oriData = "".getBytes();
    byte[] pkcs7 = null;
    if (!signedDataStr.startsWith("M"))
      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
    else {
      pkcs7 = Base64.decode(signedDataStr);
    }
    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
    return signerAndEncryptedDigest.getSigner();
  }

  /**
   * Runs the same full verification before handing back the raw signature bytes, so an invalid
   * signature throws instead of returning them.
   */
  public static byte[] fetchEncryptedDigest(String toSignStr, String signedDataStr)
    throws SignatureVerifyException, CryptoException
  {
    byte[] oriData = toSignStr.getBytes();
    byte[] pkcs7 = null;
    if (!signedDataStr.startsWith("M"))
      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
    else {
      pkcs7 = Base64.decode(signedDataStr);
    }
    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
    return signerAndEncryptedDigest.getEncryptedDigest();
  }

  public static byte[] fetchEncryptedDigest(byte[] oriData, String signedDataStr)
    throws SignatureVerifyException, CryptoException
  {
    byte[] pkcs7 = null;
    if (!signedDataStr.startsWith("M"))
      pkcs7 = ASNutil.HexStringToBytes(signedDataStr);
    else {
      pkcs7 = Base64.decode(signedDataStr);
    }
    SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
    return signerAndEncryptedDigest.getEncryptedDigest();
  }

  /**
   * Builds a JCA Signature name from the two OID strings. For example (ID_SHA1, ID_RSA) gives
   * "SHA1withRSA"; an OID not listed passes through unchanged, e.g. "<oid>withRSA", which
   * Signature.getInstance will then reject unless a provider knows that name.
   */
  public static String getDigestAlgorithm(String digestAlgorithm, String digestEncryptionAlgorithm)
  {
    String da = digestAlgorithm;
    String dea = digestEncryptionAlgorithm;

    if (digestAlgorithm.equals(ID_MD5))
      da = "MD5";
    else if (digestAlgorithm.equals(ID_MD2))
      da = "MD2";
    else if (digestAlgorithm.equals(ID_SHA1)) {
      da = "SHA1";
    }

    if (digestEncryptionAlgorithm.equals(ID_RSA))
      dea = "RSA";
    else if (digestEncryptionAlgorithm.equals(ID_DSA)) {
      dea = "DSA";
    }

    return da + "with" + dea;
  }

  public static SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] pkcs7)
    throws SignatureVerifyException, CryptoException
  {
    // Empty content makes the two-argument overload take the data embedded in the signed-data.
    return verifyAndParsePkcs7("".getBytes(), pkcs7);
  }

  public static SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7)
    throws SignatureVerifyException, CryptoException
  {
    com.torromex.cert.X509Certificate signCert = null;

    // Structural problems below are thrown as the unchecked SecurityException, not as the declared
    // SignatureVerifyException or CryptoException.
    ASN1InputStream asn1In = new ASN1InputStream(pkcs7);
    DERObject pkcsObj = null;
    try {
      pkcsObj = asn1In.readObject();
    }
    catch (IOException ioe) {
      throw new SecurityException("can't decode PKCS7SignedData object");
    }

    if (!(pkcsObj instanceof ASN1Sequence)) {
      throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
    }
    ContentInfo content = ContentInfo.getInstance(pkcsObj);
    if (!content.getContentType().equals(signedData)) {
      String contentType = content.getContentType().getId();
      throw new SecurityException("Not a valid PKCS#7 signed-data object - wrong header " + contentType);
    }
    SignedData data = SignedData.getInstance(content.getContent());

    // Every embedded certificate is parsed up front; one unparsable certificate fails the whole
    // call even if it is not the signer's.
    Collection certs = new ArrayList();
    if (data.getCertificates() != null) {
      Enumeration certEnum = ASN1Set.getInstance(data.getCertificates()).getObjects();
      while (certEnum.hasMoreElements()) {
        try {
          certs.add(new com.torromex.cert.X509Certificate(X509CertificateStructure.getInstance(certEnum.nextElement())));
        }
        catch (CertificateParsingException cpe) {
          throw new CryptoException(cpe);
        }
      }
    }

    org.bouncycastle.asn1.pkcs.ContentInfo contentInfo = null;
    DEREncodable objCont = null;
    // Only for empty content: the signed-data must then carry its content as an octet string,
    // which the cast requires.
    if (oriData.length == 0) {
      contentInfo = data.getContentInfo();
      objCont = contentInfo.getContent();
      DEROctetString octetString = (DEROctetString)objCont;
      oriData = octetString.getOctets();
    }
    ASN1Set signerinfos = data.getSignerInfos();
    // size() != 1 rejects a SignerInfo set that is empty as well as one with several signers.
    if (signerinfos.size() != 1) {
      throw new SecurityException("This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
    }

    SignerInfo signerInfo = SignerInfo.getInstance(signerinfos.getObjectAt(0));

    IssuerAndSerialNumber issuerAndSerialNumber = signerInfo.getIssuerAndSerialNumber();
    BigInteger serialNumber = issuerAndSerialNumber.getCertificateSerialNumber().getValue();
    X509Principal issuer = new X509Principal(issuerAndSerialNumber.getName());

    Iterator certIter = certs.iterator();
    while (certIter.hasNext()) {
      com.torromex.cert.X509Certificate cert = (com.torromex.cert.X509Certificate)certIter.next();
      // Both serial number and issuer must match; a serial number alone can repeat across issuers.
      if ((serialNumber.equals(cert.getSerialNumber())) && (issuer.equals(cert.getIssuerDN()))) {
        signCert = cert;
        break;
      }
    }

    if (signCert == null) {
      throw new SecurityException("Can't find signing certificate with serial " + serialNumber.toString(16));
    }

    String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId();
    byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
    String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
    try {
      Signature sig = Signature.getInstance(getDigestAlgorithm(digestAlgorithm, digestEncryptionAlgorithm));
      sig.initVerify(signCert.getPublicKey());
      ASN1Set attrs = signerInfo.getAuthenticatedAttributes();
      // With authenticated attributes the signature covers their DER encoding rather than the
      // content, so the content is checked through the messageDigest attribute in the next step.
      sig.update(attrs == null ? oriData : attrs.getDEREncoded());
      // The content digest is looked up by the digest OID string from the SignerInfo, not by the
      // short name getDigestAlgorithm produced. Either failure throws SignatureVerifyException
      // carrying the signer certificate, so callers can still see who signed.
      if (!sig.verify(encryptedDigest) || attrs != null && !digestMatches(new AttributeTable(attrs), MessageDigest.getInstance(digestAlgorithm).digest(oriData))) {
        SignatureVerifyException ze = new SignatureVerifyException("Signature verify failed, plaintext may be falsified. Signer is [" + signCert.getSubjectDNString() + "]");

        ze.setSigner(signCert);
        throw ze;
      }

    }
    catch (NoSuchAlgorithmException nse)
    {
      throw new CryptoException(nse);
    }
    catch (InvalidKeyException ike) {
      throw new CryptoException(ike);
    }
    catch (SignatureException se) {
      throw new CryptoException(se);
    }

    SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
    signerAndEncryptedDigest.setSigner(signCert);
    signerAndEncryptedDigest.setEncryptedDigest(encryptedDigest);
    return signerAndEncryptedDigest;
  }
  
  public static SignerAndEncryptedDigest verifyAndParsePkcs7(String filepath, byte[] pkcs7)
  throws SignatureVerifyException, CryptoException,IOException
{
	  return verifyAndParsePkcs7(new File(filepath),pkcs7);
}

  /**
   * Same parsing and signer lookup as the byte-array overload, but the content always comes from
   * the file; the signed-data's own embedded content is never used here.
   */
  public static SignerAndEncryptedDigest verifyAndParsePkcs7(File file, byte[] pkcs7)
    throws SignatureVerifyException, CryptoException,IOException
  {
    com.torromex.cert.X509Certificate signCert = null;

    ASN1InputStream asn1In = new ASN1InputStream(pkcs7);
    DERObject pkcsObj = null;
    try {
      pkcsObj = asn1In.readObject();
    }
    catch (IOException ioe) {
      throw new SecurityException("can't decode PKCS7SignedData object");
    }

    if (!(pkcsObj instanceof ASN1Sequence)) {
      throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
    }
    ContentInfo content = ContentInfo.getInstance(pkcsObj);
    if (!content.getContentType().equals(signedData)) {
      String contentType = content.getContentType().getId();
      throw new SecurityException("Not a valid PKCS#7 signed-data object - wrong header " + contentType);
    }
    SignedData data = SignedData.getInstance(content.getContent());

    Collection certs = new ArrayList();
    if (data.getCertificates() != null) {
      Enumeration certEnum = ASN1Set.getInstance(data.getCertificates()).getObjects();
      while (certEnum.hasMoreElements()) {
        try {
          certs.add(new com.torromex.cert.X509Certificate(X509CertificateStructure.getInstance(certEnum.nextElement())));
        }
        catch (CertificateParsingException cpe) {
          throw new CryptoException(cpe);
        }
      }
    }


    ASN1Set signerinfos = data.getSignerInfos();
    if (signerinfos.size() != 1) {
      throw new SecurityException("This PKCS#7 object has multiple SignerInfos - only one is supported at this time");
    }

    SignerInfo signerInfo = SignerInfo.getInstance(signerinfos.getObjectAt(0));

    IssuerAndSerialNumber issuerAndSerialNumber = signerInfo.getIssuerAndSerialNumber();
    BigInteger serialNumber = issuerAndSerialNumber.getCertificateSerialNumber().getValue();
    X509Principal issuer = new X509Principal(issuerAndSerialNumber.getName());

    Iterator certIter = certs.iterator();
    while (certIter.hasNext()) {
      com.torromex.cert.X509Certificate cert = (com.torromex.cert.X509Certificate)certIter.next();
      if ((serialNumber.equals(cert.getSerialNumber())) && (issuer.equals(cert.getIssuerDN()))) {
        signCert = cert;
        break;
      }
    }

    if (signCert == null) {
      throw new SecurityException("Can't find signing certificate with serial " + serialNumber.toString(16));
    }

    String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId();
    byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
    String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();
    try {
    	long beginTime=new Date().getTime();
      Signature sig = Signature.getInstance(getDigestAlgorithm(digestAlgorithm, digestEncryptionAlgorithm));
      sig.initVerify(signCert.getPublicKey());
      ASN1Set attrs = signerInfo.getAuthenticatedAttributes();
      // A digest is needed only when attributes exist; otherwise md stays null and the file feeds
      // the Signature directly.
      MessageDigest md = attrs == null ? null : MessageDigest.getInstance(digestAlgorithm);
      
	      FileInputStream fis = new FileInputStream(file);
	      try {
	      // Reads 40960-byte chunks and sends each either to the signature or to the digest, never
	      // both, depending on whether authenticated attributes are present.
	      byte[] buffer = new byte[40960]; 
	      int n=0;
	      while((n=fis.read(buffer))!=-1)
	      {if (attrs == null) sig.update(buffer,0,n); else md.update(buffer,0,n); 

	      } 
	      } finally {
	        // Closed in finally so a read failure does not leave the file open.
	        fis.close();
	      }
	      
	      
	      // Prints the file size in thousands of bytes and the elapsed milliseconds since
	      // beginTime to standard output on each call.
	      System.out.println("文件大小是*************************"+file.length()/1000);
	      System.out.println("花费的时间是*************************"+(new Date().getTime()-beginTime));
      // With attributes, the signature is fed only their DER encoding, as in the byte-array
      // overload.
      if (attrs != null) sig.update(attrs.getDEREncoded());

      // md.digest() runs only when attrs is non-null, which is exactly when md was created.
      if (!sig.verify(encryptedDigest) || attrs != null && !digestMatches(new AttributeTable(attrs), md.digest())) {
        SignatureVerifyException ze = new SignatureVerifyException("Signature verify failed, plaintext may be falsified. Signer is [" + signCert.getSubjectDNString() + "]");

        ze.setSigner(signCert);
        throw ze;
      }

    }
    catch (NoSuchAlgorithmException nse)
    {
      throw new CryptoException(nse);
    }
    catch (InvalidKeyException ike) {
      throw new CryptoException(ike);
    }
    catch (SignatureException se) {
      throw new CryptoException(se);
    } catch (IOException io) {
        throw io;
      }

    SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
    signerAndEncryptedDigest.setSigner(signCert);
    signerAndEncryptedDigest.setEncryptedDigest(encryptedDigest);
    return signerAndEncryptedDigest;
  }

  /**
   * 带签名属性时签名值针对属性计算，原文摘要须与其中的messageDigest属性一致
   */
  static boolean digestMatches(AttributeTable signedAttributes, byte[] digest)
  {
    // No messageDigest attribute means no match, so the signature check fails rather than skipping
    // the content check.
    Attribute messageDigest = signedAttributes.get(pkcs_9_at_messageDigest);
    // Only the attribute's first value is compared, through MessageDigest.isEqual, against the
    // digest computed over the content.
    return messageDigest != null && MessageDigest.isEqual(digest, ((ASN1OctetString)messageDigest.getAttrValues().getObjectAt(0)).getOctets());
  }
}
