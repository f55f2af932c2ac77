/*
 * Runs CRLDownloadContext against a local HTTP server and an in-memory LDAP server, and checks
 * which CRL, if any, the context ends up holding. One CA signs a revoked and a good user
 * certificate. The HTTP server offers that CA's CRL, a CRL signed under the same name by a
 * different key, and an expired CRL; unknown paths answer 404. Each test saves the CA certificate
 * in a fresh folder, starts the download thread and polls until the status reaches 2.
 */
package com.torromex.crldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torromex.TestPki;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

public class CRLDownloadTest {

	private static final BigInteger REVOKED = BigInteger.valueOf(7);
	/**
	 * Maps a request path to a response body; paths not in the map answer 404.
	 */
	private static final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private static HttpServer http;
	private static String base;
	private static TestPki ca, revokedUser, goodUser;
	private static X509CRL crl;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void serveCrls() throws Exception {
		long now = System.currentTimeMillis();
		ca = new TestPki("C=CN,O=Torromex,CN=Test CA");
		revokedUser = new TestPki("C=CN,CN=Revoked", ca, REVOKED, new Date(now - TestPki.DAY), new Date(now + TestPki.DAY), null);
		goodUser = new TestPki("C=CN,CN=Good", ca, BigInteger.TEN, new Date(now - TestPki.DAY), new Date(now + TestPki.DAY), null);
		crl = ca.crl(REVOKED, new Date(now - TestPki.DAY), new Date(now + TestPki.DAY));
		served.put("/ca.crl", crl.getEncoded());
		// Same subject name as ca but a new key pair, so only the signature check can reject this
		// CRL.
		served.put("/other.crl", new TestPki("C=CN,O=Torromex,CN=Test CA").crl(REVOKED, new Date(now - TestPki.DAY),
				new Date(now + TestPki.DAY)).getEncoded());
		// nextUpdate lies one day in the past, so the validity period check fails.
		served.put("/expired.crl", ca.crl(REVOKED, new Date(now - 2 * TestPki.DAY), new Date(now - TestPki.DAY)).getEncoded());

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, which the 404 case needs; otherwise the exact body
			// length is declared.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			if (body != null) {
				out.write(body);
			}
			out.close();
		});
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		http.stop(0);
	}

	/** 在新目录中保存CA证书，启动下载并等待结束 */
	private CRLDownloadContext download(String primary, String secondary, String inCert, byte[] savedCrl) throws Exception {
		File dir = folder.newFolder();
		File caFile = new File(dir, "ca.cer");
		Files.write(caFile.toPath(), ca.cert.getEncoded());
		// A single one-second wait after a failure, per the constructor's contract, keeps the
		// failing cases short.
		CRLDownloadContext context = new CRLDownloadContext(caFile.getPath(), primary, secondary, inCert, new int[] { 1 });
		if (savedCrl != null) {
			// Written to the path the context derives from the CA file before the download starts,
			// so the thread finds it already in place.
			Files.write(new File(context.getCrlFilePath()).toPath(), savedCrl);
		}
		assertEquals(0, context.getDownload_status());
		context.startDownload();
		// Polls every 50 ms for at most 20 seconds. Status 2 means the download ended, whether or
		// not a CRL was accepted.
		long deadline = System.currentTimeMillis() + 20000;
		while (context.getDownload_status() != 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertEquals("download did not end", 2, context.getDownload_status());
		return context;
	}

	private static void assertHoldsCrl(CRLDownloadContext context) {
		assertTrue(context.getX509CRL().isRevoked(revokedUser.cert));
		assertFalse(context.getX509CRL().isRevoked(goodUser.cert));
	}

	@Test
	public void validCrlFromPrimaryIsSetAndSaved() throws Exception {
		CRLDownloadContext context = download(base + "/ca.crl", null, null, null);
		assertHoldsCrl(context);
		// The accepted CRL is also written, byte for byte, to the CRL file beside the CA
		// certificate.
		assertArrayEquals(crl.getEncoded(), Files.readAllBytes(new File(context.getCrlFilePath()).toPath()));
	}

	@Test
	public void failedPrimaryFallsOverToSecondaryAndMissingPrimaryToCertUrl() throws Exception {
		assertHoldsCrl(download(base + "/missing.crl", base + "/ca.crl", null, null));
		// With no primary and no secondary, the URL taken from the user certificate is used.
		assertHoldsCrl(download(null, null, base + "/ca.crl", null));
	}

	@Test
	public void ldapPrimaryIsReadThroughLdapUtils() throws Exception {
		InMemoryDirectoryServer ldap = TestPki.ldap("Test CA", crl.getEncoded());
		try {
			// The LDAP address names the entry, and after '@' the attribute that holds the DER
			// CRL.
			assertHoldsCrl(download("ldap://127.0.0.1:" + ldap.getListenPort()
					+ "/cn=CA,o=test@certificateRevocationList;binary", null, null, null));
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test
	public void crlOfAnotherCaOrPastNextUpdateIsRefused() throws Exception {
		assertNull(download(base + "/other.crl", null, null, null).getX509CRL());
		assertNull(download(base + "/expired.crl", null, null, null).getX509CRL());
	}

	@Test
	public void savedCrlIsUsedWhenEveryUrlFails() throws Exception {
		assertHoldsCrl(download(base + "/missing.crl", base + "/missing2.crl", null, crl.getEncoded()));
	}
}
