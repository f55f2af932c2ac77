/*
 * Reads attributes of one directory entry named by a URL that may carry credentials and a port as
 * well as the host and entry DN. getEntryAttributes splits the URL with regUtil.exceptMatches into
 * a bind address, optional user and password, and an entry DN, binds through JNDI's LDAP factory,
 * reads the requested attributes and closes the context. The single-attribute methods build on it
 * and cast the attribute's first value to String or byte[]. Each call opens and closes its own
 * context; the logger is the only shared state.
 */
package com.torromex.util;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapUtils {
  
  /** 
   * 分析LDAP目录条目指定属性值
   * @param ldapUrl  LDAP目录条目URL
   * @param attrNames 属性集
   * @return LDAP目录条目指定属性集
   * @throws NamingException
   */
  public static Attributes getEntryAttributes(String ldapUrl, String[] attrNames) throws NamingException {
    String entryDn = regUtil.exceptMatches(ldapUrl, "^ldap://.*/");
    log.debug("Entry DN=[" + entryDn + "]");

    // The alternation drops the scheme and everything from the first '/' on, leaving only the
    // authority part, e.g. user:pw@h:636.
    String ldapInfo = regUtil.exceptMatches(ldapUrl, "^ldap://|/.*");
    String ldapUser = null;
    String ldapPass = null;
    String ldapServerIp = null;
    String ldapPort = "389";
    // The test is > 0, so an '@' at position 0 (no user name) falls to the anonymous branch.
    if (ldapInfo.indexOf("@") > 0) {
      String ldapCredentials = regUtil.exceptMatches(ldapInfo, "@.*");
      log.debug("Ldap Credentials=[******]");
      // ":.*" drops from the first colon on, so the user name is the text before it.
      ldapUser = regUtil.exceptMatches(ldapCredentials, ":.*");
      log.debug("Ldap User=[" + ldapUser + "]");
      // The password is whatever follows the user name and its colon, so it may itself contain
      // ':'.
      ldapPass = regUtil.exceptMatches(ldapCredentials, "^" + ldapUser + ":");
      log.debug("Ldap Password=[******]");
      // ".*@" is greedy and drops through the last '@', leaving host and optional port.
      String ldapServerInfo = regUtil.exceptMatches(ldapInfo, ".*@");
      log.debug("Ldap Server Url=[ldap://" + ldapServerInfo + "]");
      if (ldapServerInfo.indexOf(":") > 0) {
        ldapServerIp = regUtil.exceptMatches(ldapServerInfo, ":.*");
        log.debug("Ldap Server IP=[" + ldapServerIp + "]");
        ldapPort = regUtil.exceptMatches(ldapServerInfo, ".*:");
        log.debug("Ldap Server Port=[" + ldapPort + "]");
      } else {
        ldapServerIp = ldapServerInfo;
        log.debug("Ldap Server IP=[" + ldapServerIp + "]");
        log.debug("Ldap Server Port=[" + ldapPort + "]");
      }
    } else {
      log.debug("Ldap User=[" + ldapUser + "]");
      log.debug("Ldap Password=[" + ldapPass + "]");
      log.debug("Ldap Server Url=[ldap://" + ldapInfo + "]");
      if (ldapInfo.indexOf(":") > 0) {
        ldapServerIp = regUtil.exceptMatches(ldapInfo, ":.*");
        log.debug("Ldap Server IP=[" + ldapServerIp + "]");
        ldapPort = regUtil.exceptMatches(ldapInfo, ".*:");
        log.debug("Ldap Server Port=[" + ldapPort + "]");
      } else {
        ldapServerIp = ldapInfo;
        log.debug("Ldap Server IP=[" + ldapServerIp + "]");
        // Without an explicit port, the initial value 389 is used in both branches.
        ldapPort = "389";
        log.debug("Ldap Server Port=[" + ldapPort + "]");
      }
    }

    LdapContext ctx = null;
    Hashtable env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    // ldapInfo is reused here as the provider URL, rebuilt from host and port alone so credentials
    // and DN never reach Context.PROVIDER_URL.
    ldapInfo = "ldap://" + ldapServerIp + ":" + ldapPort;
    env.put(Context.PROVIDER_URL, ldapInfo);
    // No user in the URL means an anonymous bind; otherwise a simple bind with the parsed user and
    // password.
    if (ldapUser == null) {
      env.put(Context.SECURITY_AUTHENTICATION, "none");
    } else {
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, ldapUser);
      env.put(Context.SECURITY_CREDENTIALS, ldapPass);
    }

    Attributes result;
    try {
      ctx = new InitialLdapContext(env, null);

      result = ctx.getAttributes(entryDn, attrNames);
    } finally {
      // The context is closed even when the read throws, and a failure on close is ignored so it
      // cannot hide the read's result or exception.
      if (ctx != null)
        try {
          ctx.close();
        } catch (NamingException e) {
        }
    }

    return result;
  }

  /** 
  * 分析LDAP目录条目指定属性值
  * @param ldapUrl  LDAP目录条目URL
  * @param attrName 属性名称
  * @return LDAP目录条目指定属性值
  * @throws NamingException
  */
  public static Attribute getEntryAttribute(String ldapUrl, String attrName) throws NamingException {
    String[] attrNames = { attrName };
    Attributes attrs = getEntryAttributes(ldapUrl, attrNames);

    // Attributes.get returns null when the entry does not hold the attribute.
    return attrs.get(attrName);
  }

  public static String getEntryStringAttr(String ldapUrl, String attrName) throws NamingException {
    Attribute attr = getEntryAttribute(ldapUrl, attrName);

    // Attribute.get returns the first value only; further values of a multi-valued attribute are
    // ignored.
    return (String)attr.get();
  }

  public static byte[] getEntryBinaryAttr(String ldapUrl, String attrName) throws NamingException {
    Attribute attr = getEntryAttribute(ldapUrl, attrName);

    return (byte[])attr.get();
  }

  private static Log log = LogFactory.getLog("SCCA_CERT_API");
}
