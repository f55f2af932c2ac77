/*
 * Static certificate helpers. They build an X509Certificate from Base64 text, derive CRL file
 * names from CA names, and normalise hex serial numbers for two conventions. They also split
 * distinguished-name strings into a Names map, read a CRL distribution-point URL from a
 * certificate extension, reformat subject or issuer names through BouncyCastle ASN.1 parsing, and
 * test the validity period against the current clock. The methods share no state except the
 * logger, so each can be called on its own in any order.
 */
package com.torromex.util;

import com.torromex.cert.Names;
import com.torromex.cert.X509Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class commonUtil {

	/**
	 * 
	 * 描述：根据base64编码的证书生成证书对象
	 * 
	 * @param certSignBuf
	 *            String base64编码的证书
	 * @return X509Certificate
	 */
	public static X509Certificate getX509CertificateFromBase64(
			String certSignBuf) throws CertificateException {
		// A null argument gives null; undecodable Base64 or bytes that are not a certificate end
		// in an exception instead.
		if (certSignBuf == null) {
			return null;
		}
		// 解码证书信息
		byte[] certBuf = Base64.decode(certSignBuf);
		// A new factory is created on each call; nothing is cached between calls.
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate cert = (X509Certificate) cf
				.generateCertificate(new ByteArrayInputStream(certBuf));
		return cert;

	}

	/**
	 * 获取正确的crl名称 希望crl的名称跟发行CA 的名称相对应
	 * 
	 * @param CAName
	 *            String
	 */
	public static String getCrlFileName(String CAName) {
		String ret = "";
		System.out.println("CAName" + CAName);
		// Only the last dot counts: "RootCA.cer" gives "RootCA.crl", "My.CA.cer" gives
		// "My.CA.crl", and "RootCA" gives "RootCA.crl". A null name fails here with
		// NullPointerException.
		int index = CAName.lastIndexOf(".");
		if (index == -1) {
			ret = CAName + ".crl";
		} else {
			ret = CAName.substring(0, index) + ".crl";
		}
		return ret;
	}

	/**
	 * 适合于IE证书序列号转换成16进制 为了符合将输入的序列号按规定处理，使之成为CA认识的序列号
	 * 将序列号转换成16进制，如果长度为奇数，则左补0；如果是正数且大等于128，则左补一个零字节
	 * 
	 * @param serialNumber
	 *            String 十六进制的序列号
	 * @return String 返回可识别的序列号
	 */
	public static String getIEValidSerialNumber(String serialNumber) {
		if (serialNumber == null) {
			return null;
		}
		if (serialNumber.length() == 0) {
			return serialNumber;
		}
		// 将序列号转换成16进制，如果长度为奇数，则左补0；如果是正数且大等于128，则左补一个零字节
		serialNumber = serialNumber.toLowerCase();
		// 如果长度为奇数，则左补0
		if (serialNumber.length() % 2 == 1) {
			// Padding comes before the first-digit test, so an odd-length input always starts with
			// "0" and never gets the extra "00".
			serialNumber = "0" + serialNumber;
		}
		String firstWord = serialNumber.substring(0, 1);//首字符
		int firstNumber = 0;
		try {
			// A first character that is not a hex digit makes the method return the lowercased,
			// padded string unchanged.
			firstNumber = Integer.parseInt(firstWord, 16);
		} catch (Exception e) {
			return serialNumber;
		}
		// 如果是正数且大等于128，则左补一个零字节
		if (firstNumber >= 8) {
			return "00" + serialNumber;
		}
		return serialNumber;
	}

	/**
	 * 适合于瑞通CA证书序列号转换成实际序列号 将IE导出的序列号转换成为CA认识的序列号，如果长度为奇数，则左补0；
	 * 如果左端第一个字节为00，则去掉
	 * 
	 * @param serialNumber
	 *            String ,该序列号都是十六进制字符，
	 * @return String 大写的序列号，输入为null时返回null
	 */
	public static String getItrusCAValidSerialNumber(String serialNumber) {
		if (serialNumber == null) {
			return null;
		}
		// An empty string passes both tests and comes back as "".
		if (serialNumber.length() % 2 == 1) {
			serialNumber = "0" + serialNumber;
		}
		// 如果左端第一个字节为00，则去掉
		if (serialNumber.startsWith("00")) {
			return serialNumber.substring(2).toUpperCase();
		} else {// 如果不以00开头，直接返回
			return serialNumber.toUpperCase();
		}
	}

	/**
	 * @param distinguishName
	 *            String 待解析的名称
	 * @param strProvider
	 *            String 为BC时以","分隔，否则以", "分隔
	 * @return Names，保存解析后的结果
	 */
	public static Names parseDistinguishName(String distinguishName,
			String strProvider) {
		String partition = ", ";
		// String.split takes a regex, but ", " and "," contain no special characters, so they
		// split literally.
		if (strProvider != null && strProvider.equals("BC")) {
			partition = ",";
		}
		Names names = new Names();
		String[] Items = distinguishName.split(partition);
		String itemString = "";
		// Items are walked from last to first, so each Vector lists repeated attributes in the
		// reverse of their order in the string.
		for (int i = Items.length - 1; i >= 0; i--) {
			if (!itemString.equals("")) {
				itemString = Items[i] + itemString;
			} else {
				itemString = Items[i];
			}
			int pos = itemString.indexOf("=");
			// 没有"="时是值中被分隔开的一部分，补回分隔符后与前一项拼接
			if (-1 == pos) {
				itemString = partition + itemString;
				continue;
			}
			String name = itemString.substring(0, pos);
			String value = itemString.substring(pos + 1, itemString
					.length());
			//如果存在双引号，去掉
			if (value.indexOf("\"") == 0
					&& value.length() - 1 == value.lastIndexOf("\"")) {
				value = value.substring(1, value.length());
				value = value.substring(0, value.length() - 1);
			}
			//将已经解析出来的字符对添加到结果
			if (names.containsKey(name)) {
				// A repeated attribute name adds its value to the existing Vector instead of
				// replacing it.
				Vector vector = (Vector) names.get(name);
				vector.add(value);
				names.remove(name);
				names.put(name, vector);
			} else {
				Vector vector = new Vector();
				vector.add(value);
				names.put(name, vector);
			}
			// Clearing the carried text marks that the fragment has been used, so the next item
			// starts fresh.
			itemString = "";
		}
		return names;
	}

	/**
	 * 获得证书中的CDP URL
	 * 
	 * @param cert
	 *            X509Certificate
	 * @return String
	 */
	public static String getCRLDistributionPointURL(X509Certificate cert)
			throws IOException {
		String crlUrl = null;
		DERIA5String url;
		// getExtensionValue returns the extension wrapped in an OCTET STRING, which
		// fromExtensionValue removes before CRLDistPoint parses the contents.
		byte[] crlExtensionValue = cert
				.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		if (crlExtensionValue == null) {
			return null;
		}
		CRLDistPoint cRLDistPoints = CRLDistPoint
				.getInstance(X509ExtensionUtil.fromExtensionValue(crlExtensionValue));

		DistributionPoint[] distributionPoints = cRLDistPoints
				.getDistributionPoints();
		DistributionPoint distributionPoint;
		GeneralName[] generalName;
		GeneralNames generalNames;
		Object objGeneralName;
		X509Principal x509Principal;
		// Every distribution point is visited, so if several carry a URI, the one found last is
		// returned. If none does, the result is null.
		for (int i = 0; i < distributionPoints.length; i++) {
			distributionPoint = distributionPoints[i];
			generalNames = (GeneralNames) distributionPoint
					.getDistributionPoint().getName();
			generalName = generalNames.getNames();
			// Only the first GeneralName of each distribution point is examined.
			objGeneralName = generalName[0].getName();
			switch (generalName[0].getTagNo()) {
			case 2:
				// dNSName
				log.warn("本函数不支持dNSName");
				break;
			case 3:
				// LDAPCx400Address 未完待续
				//根据objGeneralName数据重新封装
				DERSequence x400Address = (DERSequence) objGeneralName;
				x509Principal = new X509Principal(x400Address.getEncoded());
				log.warn("本函数不支持LDAPCx400Address="
						+ x509Principal.getName());
				break;
			// Tag 6 is the uniformResourceIdentifier choice of GeneralName, held as an IA5String.
			case 6:
				url = DERIA5String.getInstance(objGeneralName);
				crlUrl = url.getString();
				break;
			default:
				log.warn("不可识别的CRLDistributionPoint,TagNo="
						+ generalName[0].getTagNo());
			}
		}
		return crlUrl;
	}

	/***************************************************************************
	 * 去除所有的匹配str的样式
	 * 
	 * @param str
	 *            String 输入字符串
	 * @param regex
	 * @return String
	 */
	public static String exceptMatches(String str, String regex) {
		// The regex is compiled again on each call. For example, exceptMatches("a-b-c", "-")
		// returns "abc".
		Pattern pattern = Pattern.compile(regex);

		Matcher matcher = pattern.matcher(str);
		return matcher.replaceAll("");
	}

	/**
	 * 去证书持有者或签发者名称按bouncycastle的方式整理。
	 * 
	 * @param x500Principal
	 *            X500Principal 未经整理的证书持有者或者签发者名称
	 * @return String 整理后的证书持有者或签发者名称
	 */
	public static String getX509NameString(X500Principal x500Principal) {
		return getX509NameString(x500Principal.getEncoded());
	}

	public static String getX509NameString(byte[] encoded) {
		ASN1InputStream ais = new ASN1InputStream(encoded);
		try {
			// The encoded name must be a DER SEQUENCE; if reading fails, the stack trace is
			// printed and the method returns null.
			DERSequence seq = (DERSequence) ais.readObject();
			X509Name name = X509Name.getInstance(seq);
			return name.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 检查当前时间是否在证书有效期内(证书有效期起始时间或者失效时间与当前时间相等也认为是有效的)
	 * 
	 * @return boolean true 有效，false 无效
	 */
	public static boolean isValid(X509Certificate cert) {
		return isOnValidPeriod(cert);
	}

	/**
	 * 当前时间时候在证书有效期的时间区间内
	 * 
	 * @return boolean
	 */
	public static boolean isOnValidPeriod(X509Certificate cert) {
		Date notBefore = cert.getNotBefore();
		Date notAfter = cert.getNotAfter();
		// The current time is read once, so both comparisons use the same instant.
		Date now = new Date();
		if (now.before(notBefore) || now.after(notAfter))
			return false;
		return true;
	}

	/**
	 * 声明日志
	 */
	private static Log log = LogFactory.getLog("SCCA_CERT_API");
}
