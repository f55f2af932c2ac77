/*
 * Generates throwaway RSA keys and certificates for tests, either self-signed or signed by another
 * TestPki. From them it builds CRLs, PKCS12 or JKS key store files, and an in-memory LDAP
 * directory that serves a CRL. Each instance keeps its key pair and certificate so it can act as
 * issuer for other instances, signing their certificates and CRLs.
 */
package com.torromex;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * 测试用的密钥、证书、CRL和密钥库，都由测试自己生成
 */
public class TestPki {

	public static final long DAY = 24L * 3600 * 1000;

	static {
		// Registers the provider once per class load, so the "BC" provider name passed to the
		// generators below resolves.
		Security.addProvider(new BouncyCastleProvider());
	}

	public final KeyPair keys;
	public final X509Certificate cert;

	/** 自签名证书 */
	public TestPki(String dn) throws Exception {
		// Defaults are serial 1, no CRL URL, and validity from one day before now to one day
		// after.
		this(dn, null, BigInteger.ONE, new Date(System.currentTimeMillis() - DAY),
				new Date(System.currentTimeMillis() + DAY), null);
	}

	/** 由issuer签发的证书，issuer为null时自签名；crlUrl不为null时加入CRL发布点 */
	public TestPki(String dn, TestPki issuer, BigInteger serial, Date notBefore, Date notAfter, String crlUrl)
			throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		keys = kpg.generateKeyPair();
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(serial);
		// The issuer name is copied from the issuer certificate's encoded subject, so it matches
		// that subject exactly.
		gen.setIssuerDN(issuer == null ? new X509Principal(dn) : new X509Principal(issuer.cert.getSubjectX500Principal().getEncoded()));
		gen.setSubjectDN(new X509Principal(dn));
		gen.setNotBefore(notBefore);
		gen.setNotAfter(notAfter);
		gen.setPublicKey(keys.getPublic());
		gen.setSignatureAlgorithm("SHA1WithRSA");
		// The extension holds one distribution point with one URI and is marked non-critical.
		if (crlUrl != null) {
			GeneralNames names = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(DistributionPointName.FULL_NAME, names), null, null) }));
		}
		// Signed with the issuer's private key, or with this certificate's own key when
		// self-signed.
		cert = gen.generate(issuer == null ? keys.getPrivate() : issuer.keys.getPrivate(), "BC");
	}

	/** 把私钥和证书存为PKCS12或JKS文件 */
	public File keyStore(String type, String alias, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		// Loading from null creates an empty store, which must happen before any entry is set.
		ks.load(null, null);
		ks.setKeyEntry(alias, keys.getPrivate(), password, new Certificate[] { cert });
		// The file is deleted when the JVM exits. The same password protects both the key entry
		// and the store.
		File file = File.createTempFile("key", "." + type);
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, password);
		out.close();
		return file;
	}

	/** 本证书的私钥签发的CRL，吊销revoked */
	public X509CRL crl(BigInteger revoked, Date thisUpdate, Date nextUpdate) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X509Principal(cert.getSubjectX500Principal().getEncoded()));
		gen.setThisUpdate(thisUpdate);
		gen.setNextUpdate(nextUpdate);
		gen.setSignatureAlgorithm("SHA1WithRSA");
		// The single entry revokes the given serial at thisUpdate with reason keyCompromise.
		gen.addCRLEntry(revoked, thisUpdate, CRLReason.keyCompromise);
		return gen.generate(keys.getPrivate(), "BC");
	}

	/**
	 * 在127.0.0.1的空闲端口启动LDAP服务器，条目cn=CA,o=test持有description和certificateRevocationList;binary，
	 * 可用cn=admin/secret绑定
	 */
	public static InMemoryDirectoryServer ldap(String description, byte[] crl) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=test");
		// A null schema turns off schema checking, so the entries below are accepted as written.
		config.setSchema(null);
		config.addAdditionalBindCredentials("cn=admin", "secret");
		// Port 0 lets the system pick a free port, which callers read back with getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add(new Entry("o=test", new Attribute("objectClass", "organization"), new Attribute("o", "test")));
		server.add(new Entry("cn=CA,o=test", new Attribute("objectClass", "cRLDistributionPoint"),
				new Attribute("description", description), new Attribute("certificateRevocationList;binary", crl)));
		server.startListening();
		return server;
	}
}
