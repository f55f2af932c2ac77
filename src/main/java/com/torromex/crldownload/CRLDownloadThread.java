/*
 * Downloads a CA's CRL on a background thread and publishes it through the shared
 * CRLDownloadContext. run() first claims the context's download status under the context's lock,
 * then calls downloadCRL() in a loop, sleeping between failed attempts as the context's retry
 * policy says. A valid download replaces the context's CRL; once retries run out, the locally
 * saved CRL file is loaded instead if its issuer checks out and its next update is newer.
 * downloadCRL() fetches from LDAP or from the primary/secondary URLs, rejects CRLs that fail the
 * issuer or validity-period check, and saves accepted ones through saveCRLToFile().
 */
package com.torromex.crldownload;

import com.torromex.cert.X509CRL;
import com.torromex.cert.X509Certificate;
import com.torromex.util.LdapUtils;
import com.torromex.util.regUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * CRL下载线程
 */
class CRLDownloadThread extends Thread{
	
	/**
	 * 构造函数
	 * @param crlContext
	 */
	public CRLDownloadThread(CRLDownloadContext crlContext){
		m_CRLContext = crlContext;
	}
	
	/**
	 * 启动CRL下载线程
	 */
	public void run() {
		String strCrlUrl_primary = null;//主地址
		String strCrlUrl_secondary = null;//辅地址
				
		//如果已经已经有线程正在下载，则此线程退出，否则设置正在下载标记
		synchronized(m_CRLContext){
			if(1 == m_CRLContext.getDownload_status()){
				log.debug("有线程正在下载，退出.......");
				return;
			}
			m_CRLContext.setDownloading();
		}
		String alias=m_CRLContext.getCNofCA();
		log.debug("( ["+alias+"]启动crl下载线程.......");
		
		X509CRL crl;
		// When no primary URL is configured, the URL from the certificate is used; these two
		// locals only feed log messages, while downloadCRL() resolves its own URLs.
		strCrlUrl_primary = m_CRLContext.getCrlUrl_primary()==null?m_CRLContext.getCRL_in_Cert():m_CRLContext.getCrlUrl_primary();
		strCrlUrl_secondary = m_CRLContext.getCrlUrl_secondary();
		//重试策略
		int[] retryPolicy = m_CRLContext.getRetryPolicy();
		// With a policy of {5, 10, 30}, attempts 1 to 3 fail and sleep 5, 10 and 30 seconds, and
		// the fourth failure gives up, which is why the logs report retryPolicyLength + 1
		// attempts; an empty policy allows a single attempt.
		int retryPolicyLength = retryPolicy.length;
		//循环进行下载重试
		int i = 0;
		while(true){	
			i++;
			//开始下载CRL,并相应进行处理
			crl = null;
			try{
				crl = downloadCRL();				
			}catch(Exception e){
				e.printStackTrace();
				log.debug("下载出错"+e.getMessage());
			}
			if(crl == null)
			{
				if(i<=retryPolicyLength){//没完,还可以继续下载
					int sleepSeconds=0;
					try{	
						log.info(alias+"尝试第"+(i)+"次下载失败，在"+retryPolicy[i - 1]+"秒后继续下载");
						// The value is in milliseconds, the unit Thread.sleep takes, so the
						// warnings below print milliseconds.
						sleepSeconds=retryPolicy[i - 1] * 1000;
						Thread.sleep(sleepSeconds);
						
					}catch(Exception e){					
						// An interrupted sleep is only logged; the loop still goes on to the next
						// attempt.
						if(strCrlUrl_secondary == null){
							log.warn("crl下载出错了，证书CA"+ m_CRLContext.getCNofCA() + "crl下载地址是"
									+ m_CRLContext.getCrlUrl_primary()+ m_CRLContext.getRetryPolicy());
							log.warn("crl下载地址" + strCrlUrl_primary + "在" + sleepSeconds+ "秒后继续下载"+e.getMessage());
						
						}else {
							log.warn("crl下载出错了，证书CA是"+ m_CRLContext.getCNofCA() + "crl下载地址1是"
									+ m_CRLContext.getCrlUrl_primary()+"crl下载地址2是"
									+ m_CRLContext.getCrlUrl_secondary()
									+ m_CRLContext.getRetryPolicy());
							log.warn("下载点1" + strCrlUrl_primary + "和下载点2"
									+ strCrlUrl_secondary
									+ "在" + sleepSeconds + "秒后继续下载"+e.getMessage());
						}
					}
				}else { //超过指定的次数			
					synchronized(m_CRLContext){				
						X509CRL tempcrl = null;
						// After the last failed attempt, the CRL saved on disk by an earlier
						// successful download is tried as a fallback.
						String CNofCA=X509Certificate.GetCN(m_CRLContext.getCaCert());
						try {
							tempcrl = X509CRL.getInstanceFromFile(m_CRLContext.getCrlFilePath());
							if (!(m_CRLContext.isCRLIssuedByLegalCA(tempcrl, m_CRLContext.getCaCert()))){
								log.warn("("+CNofCA+")该CRL由非法办法者颁发");
								// A file CRL that fails the issuer check is dropped, so the CRL in
								// memory is kept.
								tempcrl = null;
							}else {
								log.info("CRL初始成功("+CNofCA+"),(CrlFilePath:"+m_CRLContext.getCrlFilePath()+")");
							}
							
						} catch (Exception e1) {
							log.warn("("+CNofCA+")读取CRL文件错误["+e1.getMessage()+"]"+m_CRLContext.getCrlFilePath());
						}
										
						// The file CRL is taken when the context holds no CRL yet, or when the
						// file's next update is later than that of the CRL in memory.
						if(tempcrl != null){
							//比对谁的下次更新日期更晚的将作为有效的下载下来的CRL
							if(m_CRLContext.getX509CRL() == null || tempcrl.getNextUpdate().after(m_CRLContext.getX509CRL().getNextUpdate())){
								//设置CRL并更新CRLContext中相关的属性
								m_CRLContext.setX509CRL(tempcrl);
								log.info("加载本地crl文件成功，加载的本的crl的下次更新日期是("
										+ m_CRLContext.getX509CRL().getNextUpdate());
							}
						}
						// This runs whether or not the file CRL was taken, so every give-up path
						// leaves the context marked downloaded.
						m_CRLContext.setDownloaded();
					}
					if(strCrlUrl_secondary==null){
						log.warn(alias+"经"+(retryPolicyLength+1)+"次尝试下载失败"+strCrlUrl_primary);
					}else  {
						log.warn(alias+"经"+(retryPolicyLength+1)+"次尝试下载失败"+"下载地址1"+strCrlUrl_primary+"下载地址2"+strCrlUrl_secondary);
					}					
					return;
				}
			}else {		
				
				//可以正常下载
				try {
					// If setting the CRL throws, control falls back into the loop and another
					// download is attempted, counting against the retry limit.
					synchronized(m_CRLContext){
						//设置新的CRL
						m_CRLContext.setX509CRL(crl);						
						m_CRLContext.setDownloaded();
					}
					log.info("("+alias+")"+"CRL下载成功");			
					return;
				} catch (Exception e) {
					if(strCrlUrl_secondary == null){
						log.warn("("+alias+")"+"crl加载失败:["+e.getMessage()+"]"
								+strCrlUrl_primary);
					}else{
						log.warn("("+alias+")"+"crl加载失败:["+e.getMessage()+"]"
								+"crl下载地址1是"+strCrlUrl_primary+"CRL "
								+"下载地址2是"+ strCrlUrl_secondary);
					}
				}
			}
			
		}
	}
	
	/**
	 * Returns null when the fetch fails, the issuer does not match the context's CA, or the CRL is
	 * outside its validity period; LDAP and parsing errors are thrown and caught by run().
	 */
	private X509CRL downloadCRL() throws IOException, CertificateException, CRLException , NoSuchProviderException, NamingException{
		X509CRL x509CRL=null;
		String strCrlUrl_primary = null;
		String strCrlUrl_secondary = null;
		String CNofCA=m_CRLContext.getCNofCA();
		//如果有指定的下载地址时
		String crlAttrName = null;
		// The LDAP branch never sets the secondary URL, so its messages use the single-address
		// form; the attribute defaults to certificateRevocationList;binary.
		if(m_CRLContext.getCrlUrl_primary() != null && m_CRLContext.getCrlUrl_primary().startsWith("ldap://")){
			strCrlUrl_primary = m_CRLContext.getCrlUrl_primary();	
			crlAttrName = "certificateRevocationList;binary";
			if (regUtil.matches(m_CRLContext.getCrlUrl_primary(),"^ldap://.*/.*@.+")){
				crlAttrName=regUtil.exceptMatches(strCrlUrl_primary,"^ldap://.*/.*@");
				strCrlUrl_primary=regUtil.exceptMatches(strCrlUrl_primary, "@"+crlAttrName);				
			}
			byte[] crlBuf = LdapUtils.getEntryBinaryAttr(strCrlUrl_primary,crlAttrName);			
			x509CRL=X509CRL.getInstance(crlBuf);						
		}else {		
			strCrlUrl_primary = m_CRLContext.getCrlUrl_primary();	
			strCrlUrl_secondary = m_CRLContext.getCrlUrl_secondary();
			try{
				if(strCrlUrl_primary!=null){
					log.debug("("+CNofCA+")从指定的URL下载CRL");
				}else {
					strCrlUrl_primary = m_CRLContext.getCRL_in_Cert();	
					log.debug("("+CNofCA+")的证书CRL下载地址为用户证书的URL地址");
				}
			}catch(Exception e){
				log.warn(e.getMessage());
				log.debug("("+m_CRLContext.getCAFilePath()+")从指定的URL下载CRL");
			}			
			try{
				x509CRL=X509CRL.getInstanceFromURL(strCrlUrl_primary,strCrlUrl_secondary);	
			}catch( Exception e ){
				if(strCrlUrl_secondary == null){
					log.warn(CNofCA+"的证书crl下载失败"+" ,下载地址是("+strCrlUrl_primary +")");
				}else{
					log.warn(CNofCA+"的证书crl下载失败"+",下载地址1是("+strCrlUrl_primary +")"+"下载地址2是("+strCrlUrl_secondary+")");
				}	
			}		
		}	
		
		
		if (x509CRL==null ) {					
			if(strCrlUrl_secondary == null){
				log.warn(CNofCA+"的证书crl下载失败"+" ,下载地址是("+strCrlUrl_primary +")");
			}else{
				log.warn(CNofCA+"的证书crl下载失败"+",下载地址1是("+strCrlUrl_primary +")"+"下载地址2是("+strCrlUrl_secondary+")");
			}
			return null;
		}
		//验证颁发机构是否为指定的CA
		if(!m_CRLContext.isCRLIssuedByLegalCA( x509CRL, m_CRLContext.getCaCert())){				
			if(strCrlUrl_secondary == null){
				log.warn("("+CNofCA+")"+"从"+strCrlUrl_primary+"下载到的CRL不是由指定的CA所颁发！");
			}else{
				log.warn("("+CNofCA+")"+"从crl下载地址1"+strCrlUrl_primary
						+"或crl下载地址2"+strCrlUrl_secondary
						+ "下载到的CRL不是由指定的CA所颁发！");
			}
			return null;
		}	
		//验证是否已过期
		if(!x509CRL.isOnValidPeriod()){
			if(strCrlUrl_secondary == null){
				log.warn("("+CNofCA+")"+"从"+strCrlUrl_primary+"下载到的CRL已过期！:"
						+x509CRL.getThisUpdate()
						+ ", NextUpdate:"+x509CRL.getNextUpdate());
			}else{
				log.warn("("+CNofCA+")"+"从crl下载地址1"+strCrlUrl_primary
						+"或crl下载地址2"+strCrlUrl_secondary
						+ "下载到的CRL已过期！:"+x509CRL.getThisUpdate()
						+ ", NextUpdate:"+x509CRL.getNextUpdate());
			}
			return null;
		}	
		if(strCrlUrl_secondary == null){
			log.info("("+CNofCA+")"+"从"+strCrlUrl_primary+"下载到了有效的CRL文件！");
		}else{
			log.info("("+CNofCA+")"+"从crl下载地址1"+strCrlUrl_primary
					+"或crl下载地址2"+ strCrlUrl_secondary
					+ "下载到了有效的CRL文件！");	
		}
						
		//将CRL写入文件
		try{
			// A failed write does not reject the CRL; it is still returned and set in memory, but
			// the file fallback keeps the older copy.
			saveCRLToFile(x509CRL,m_CRLContext.getCrlFilePath());			
			log.info("("+CNofCA+")"+"成功写入CRL文件！"+m_CRLContext.getCrlFilePath());
		}catch(Exception e){
			log.warn(" 写入下载文件失败"+e);
		}		
		return x509CRL;
	}
	
	/**
	 * Overwrites the file with the CRL's encoded bytes; the finally block closes the stream even
	 * when the write fails.
	 */
	private void saveCRLToFile(X509CRL x509CRL, String crlFilePath) throws IOException, CRLException, InterruptedException{				
			byte[] bytesCRL = x509CRL.getEncoded();
			FileOutputStream fileOutputStream = new FileOutputStream(crlFilePath);			
			try {
				fileOutputStream.write(bytesCRL);
			} finally {
				fileOutputStream.close();
			}
	}
	
	/**
	 * All instances log under one shared category.
	 */
	private static Log log = LogFactory.getLog("SCCA_CERT_API");
	private CRLDownloadContext m_CRLContext = null;
}
