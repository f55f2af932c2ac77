/*
 * Round-trips signatures and envelopes between signUtil and the SVM and SVM2 verifiers, using keys
 * from TestPki. It covers PKCS12 and JKS key stores, Base64 and hex encodings, detached and
 * attached PKCS#7, and text and file inputs. Changed text must throw a SignatureVerifyException
 * that carries the signer. Signing or encrypting before setup must throw CryptoException, and
 * envelopes must open with the recipient's private key.
 */
package com.torromex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torromex.TestPki;
import com.torromex.Exception.CryptoException;
import com.torromex.Exception.SignatureVerifyException;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignAndVerifyTest {

	private static final char[] PASSWORD = "secret".toCharArray();
	private static final String TEXT = "转账100元 to account 42";
	private static TestPki signer;

	@BeforeClass
	public static void makeSigner() throws Exception {
		signer = new TestPki("C=CN,O=Torromex,CN=Signer");
	}

	/**
	 * Each call writes a new PKCS12 file protected by PASSWORD and loads the key and certificate
	 * from it.
	 */
	private static signUtil signerFromPKCS12() throws Exception {
		signUtil util = new signUtil();
		util.initCertWithPKCS12(signer.keyStore("PKCS12", "me", PASSWORD).getPath(), PASSWORD);
		return util;
	}

	private static void assertSameCert(X509Certificate expected, X509Certificate actual) throws Exception {
		assertArrayEquals(expected.getEncoded(), actual.getEncoded());
	}

	@Test
	public void signedTextVerifiesAndReturnsSigner() throws Exception {
		// signMessage of a String returns Base64, as the decode below relies on.
		String p7 = signerFromPKCS12().signMessage(TEXT);
		assertSameCert(signer.cert, SVM.verifySignature(TEXT, p7));
		SignerInformation info = (SignerInformation) new CMSSignedData(Base64.decode(p7)).getSignerInfos()
				.getSigners().iterator().next();
		// The signer info must name SHA-1 as its digest algorithm.
		assertEquals("default digest is not SHA-1", CMSSignedDataGenerator.DIGEST_SHA1, info.getDigestAlgOID());
	}

	@Test
	public void signatureOverSignedAttributesChecksTheDigest() throws Exception {
		// Built directly with Bouncy Castle, so the signature covers signed attributes holding the
		// content digest rather than the content itself. A verifier must therefore compare that
		// digest to catch changed text.
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSigner(signer.keys.getPrivate(), signer.cert, CMSSignedDataGenerator.DIGEST_SHA1);
		gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(signer.cert))));
		// false leaves the content out, giving a detached signature that needs the text passed in
		// again.
		byte[] detached = gen.generate(new CMSProcessableByteArray(TEXT.getBytes()), false, "BC").getEncoded();
		String p7 = new String(Base64.encode(detached));
		assertSameCert(signer.cert, SVM.verifySignature(TEXT, p7));
		assertSameCert(signer.cert, SVM2.verifySignature(TEXT, p7));
		File file = File.createTempFile("signed", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), TEXT.getBytes());
		assertSameCert(signer.cert, SVM.verifySignature(file, p7));

		// The file now differs by one character, so the file form must reject it as well.
		Files.write(file.toPath(), (TEXT + "!").getBytes());
		for (Callable<?> changed : Arrays.<Callable<?>>asList(() -> SVM.verifySignature(TEXT + "!", p7),
				() -> SVM2.verifySignature(TEXT + "!", p7), () -> SVM.verifySignature(file, p7))) {
			try {
				changed.call();
				fail("changed text accepted");
			} catch (SignatureVerifyException expected) {
			}
		}
	}

	@Test
	public void jksSignerAndChangedTextThrowsWithSigner() throws Exception {
		signUtil util = new signUtil();
		// JKS needs an alias and a key password in addition to the store password.
		util.initCertWithJKS(signer.keyStore("JKS", "me", PASSWORD).getPath(), PASSWORD, "me", PASSWORD);
		String p7 = util.signMessage(TEXT);
		assertSameCert(signer.cert, SVM.verifySignature(TEXT, p7));
		try {
			SVM.verifySignature(TEXT + "!", p7);
			fail("changed text accepted");
		} catch (SignatureVerifyException e) {
			assertSameCert(signer.cert, e.getSigner());
		}
	}

	@Test
	public void signingBeforeInitThrows() throws Exception {
		signUtil util = new signUtil();
		try {
			util.signMessage(TEXT);
			fail("signMessage without key");
		} catch (CryptoException expected) {
		}
		try {
			util.doSign(TEXT.getBytes());
			fail("doSign without key");
		} catch (CryptoException expected) {
		}
	}

	@Test
	public void rawSignatureEqualsDigestInPkcs7() throws Exception {
		signUtil util = signerFromPKCS12();
		byte[] message = TEXT.getBytes();
		// signMessage of bytes returns DER, encoded here to Base64 for SVM.
		String p7 = new String(Base64.encode(util.signMessage(message)));
		// Signing the message directly must give the same bytes as the encrypted digest stored in
		// the PKCS#7 signer info.
		assertArrayEquals(util.doSign(message), SVM.fetchEncryptedDigest(message, p7));
	}

	@Test
	public void hexFileAndAttachedForms() throws Exception {
		signUtil util = signerFromPKCS12();
		// Verification also accepts the PKCS#7 as a hex string.
		String hex = new String(Hex.encode(util.signMessage(TEXT.getBytes())));
		assertSameCert(signer.cert, SVM.verifySignature(TEXT, hex));

		File file = File.createTempFile("signed", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), TEXT.getBytes());
		assertSameCert(signer.cert, SVM.verifySignature(file, util.signMessage(TEXT)));

		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// MD5 with null attribute generators produces no signed attributes, so the signature is
		// over the content itself.
		gen.addSigner(signer.keys.getPrivate(), signer.cert, CMSSignedDataGenerator.DIGEST_MD5,
				(CMSAttributeTableGenerator) null, null);
		gen.addCertificatesAndCRLs(CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(Collections.singletonList(signer.cert))));
		// true embeds the content, so the one-argument verify needs no separate text.
		byte[] attached = gen.generate(new CMSProcessableByteArray(TEXT.getBytes()), true, "BC").getEncoded();
		assertSameCert(signer.cert, SVM.verifySignature(new String(Base64.encode(attached))));
	}

	@Test
	public void svm2VerifiesAndRejectsChangedText() throws Exception {
		String p7 = signerFromPKCS12().signMessage(TEXT);
		assertSameCert(signer.cert, SVM2.verifySignature(TEXT, p7));
		try {
			SVM2.verifySignature(TEXT + "!", p7);
			fail("changed text accepted");
		} catch (SignatureVerifyException e) {
			assertSameCert(signer.cert, e.getSigner());
		}
	}

	@Test
	public void envelopeOpensWithRecipientKey() throws Exception {
		TestPki recipient = new TestPki("C=CN,CN=Recipient");
		signUtil util = new signUtil();
		try {
			util.encryptMessage(TEXT.getBytes());
			fail("encrypted without recipient");
		} catch (CryptoException expected) {
		}
		// Adding the recipient certificate to the public recipientCerts list is what allows
		// encryption to proceed.
		util.recipientCerts.add(recipient.cert);
		assertArrayEquals(TEXT.getBytes(), open(util.encryptMessage(TEXT.getBytes()), recipient));

		File plain = File.createTempFile("plain", ".txt");
		File sealed = File.createTempFile("sealed", ".p7");
		plain.deleteOnExit();
		sealed.deleteOnExit();
		Files.write(plain.toPath(), TEXT.getBytes());
		// The file form writes the enveloped bytes to the output path, which open then reads back.
		util.encryptFile(plain.getPath(), sealed.getPath());
		assertArrayEquals(TEXT.getBytes(), open(Files.readAllBytes(sealed.toPath()), recipient));
	}

	private static byte[] open(byte[] enveloped, TestPki recipient) throws Exception {
		// Takes the first recipient, the only one here, and decrypts with its private key.
		RecipientInformation info = (RecipientInformation) new CMSEnvelopedData(enveloped).getRecipientInfos()
				.getRecipients().iterator().next();
		return info.getContent(recipient.keys.getPrivate(), "BC");
	}
}
