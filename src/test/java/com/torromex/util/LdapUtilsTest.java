/*
 * Reads a string attribute and a binary attribute from an in-memory LDAP entry through LdapUtils.
 * It does so once anonymously and once with a user and password in the URL, then checks that a
 * wrong password fails.
 */
package com.torromex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torromex.TestPki;

import javax.naming.NamingException;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class LdapUtilsTest {

	@Test
	public void readsAttributesAnonymouslyAndWithCredentials() throws Exception {
		// Stored and compared as plain bytes; the binary attribute must come back unchanged.
		byte[] crl = { 0x30, 0x03, 0x02, 0x01, 0x07 };
		InMemoryDirectoryServer server = TestPki.ldap("Test CA", crl);
		try {
			String hostPort = "127.0.0.1:" + server.getListenPort();
			String anonymous = "ldap://" + hostPort + "/cn=CA,o=test";
			assertEquals("Test CA", LdapUtils.getEntryStringAttr(anonymous, "description"));
			assertArrayEquals(crl, LdapUtils.getEntryBinaryAttr(anonymous, "certificateRevocationList;binary"));

			// Credentials go before the host as user:password@, here the bind DN cn=admin with its
			// password.
			String bound = "ldap://cn=admin:secret@" + hostPort + "/cn=CA,o=test";
			assertEquals("Test CA", LdapUtils.getEntryStringAttr(bound, "description"));
			assertArrayEquals(crl, LdapUtils.getEntryBinaryAttr(bound, "certificateRevocationList;binary"));
			try {
				LdapUtils.getEntryStringAttr("ldap://cn=admin:wrong@" + hostPort + "/cn=CA,o=test", "description");
				fail("wrong password accepted");
			} catch (NamingException expected) {
			}
		} finally {
			server.shutDown(true);
		}
	}
}
