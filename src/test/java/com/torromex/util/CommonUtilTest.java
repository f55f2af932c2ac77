/*
 * Checks the commonUtil helpers on certificates made by TestPki, on distinguished name parsing, on
 * the two serial number forms, and on CRL file naming.
 */
package com.torromex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torromex.TestPki;
import com.torromex.cert.Names;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class CommonUtilTest {

	@Test
	public void certificateHelpers() throws Exception {
		long now = System.currentTimeMillis();
		TestPki ca = new TestPki("C=CN,O=Torromex,CN=Test CA");
		TestPki user = new TestPki("C=CN,CN=User", ca, BigInteger.TEN, new Date(now - TestPki.DAY),
				new Date(now + TestPki.DAY), "http://127.0.0.1/ca.crl");
		TestPki expired = new TestPki("C=CN,CN=Old", ca, BigInteger.ONE, new Date(now - 2 * TestPki.DAY),
				new Date(now - TestPki.DAY), null);

		String base64 = new String(Base64.encode(user.cert.getEncoded()));
		assertArrayEquals(user.cert.getEncoded(), commonUtil.getX509CertificateFromBase64(base64).getEncoded());
		// The URL is read from the distribution point extension that TestPki adds; a certificate
		// without that extension gives null.
		assertEquals("http://127.0.0.1/ca.crl", commonUtil.getCRLDistributionPointURL(user.cert));
		assertNull(commonUtil.getCRLDistributionPointURL(ca.cert));
		assertEquals("C=CN,O=Torromex,CN=Test CA", commonUtil.getX509NameString(ca.cert.getSubjectX500Principal()));
		assertTrue(commonUtil.isValid(user.cert));
		assertFalse(commonUtil.isValid(expired.cert));
	}

	@Test
	public void parseDistinguishNameJoinsSplitValues() {
		// A comma-separated part without '=' is joined to the value before it, so a CN containing
		// a comma stays one value, and quoted commas stay inside O. With style BC, repeated OU
		// values come back in reverse order, b before a.
		Names names = commonUtil.parseDistinguishName("C=CN,O=\"Acme, Inc\",OU=a,OU=b,CN=Zhang,San", "BC");
		assertEquals(Arrays.asList("CN"), names.get("C"));
		assertEquals(Arrays.asList("Acme, Inc"), names.get("O"));
		assertEquals(Arrays.asList("b", "a"), names.get("OU"));
		assertEquals(Arrays.asList("Zhang,San"), names.get("CN"));

		// With a null style, a space after the comma before O still parses.
		names = commonUtil.parseDistinguishName("CN=Zhang,San, O=Org", null);
		assertEquals(Arrays.asList("Zhang,San"), names.get("CN"));
		assertEquals(Arrays.asList("Org"), names.get("O"));
	}

	@Test
	public void serialNumberFormsAndCrlFileName() {
		// The result is lowercased, padded to even length, and given a leading 00 when the first
		// byte's top bit is set: ABC becomes 0abc and 8F becomes 008f.
		assertEquals("0abc", commonUtil.getIEValidSerialNumber("ABC"));
		assertEquals("008f", commonUtil.getIEValidSerialNumber("8F"));
		assertEquals("1a", commonUtil.getIEValidSerialNumber("1a"));
		// The other form drops leading zero bytes, uppercases and pads: 0081 becomes 81 and abc
		// becomes 0ABC.
		assertEquals("81", commonUtil.getItrusCAValidSerialNumber("0081"));
		assertEquals("0ABC", commonUtil.getItrusCAValidSerialNumber("abc"));
		// ca.cer becomes ca.crl, and a name without an extension gets .crl appended.
		assertEquals("/tmp/ca.crl", commonUtil.getCrlFileName("/tmp/ca.cer"));
		assertEquals("ca.crl", commonUtil.getCrlFileName("ca"));
	}
}
