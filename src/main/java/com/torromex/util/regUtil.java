package com.torromex.util;

import java.util.regex.Pattern;

public class regUtil {

	/**
	 * 字符串中是否存在匹配regex的部分
	 * 
	 * @param str
	 *            String 输入字符串
	 * @param regex
	 *            String 正则表达式
	 * @return boolean
	 */
	public static boolean matches(String str, String regex) {
		// Uses find, not matches: a match anywhere counts, e.g. "ab1c" with "\\d" gives true.
		return Pattern.compile(regex).matcher(str).find();
	}

	/**
	 * 去除所有匹配regex的部分
	 * 
	 * @param str
	 *            String 输入字符串
	 * @param regex
	 *            String 正则表达式
	 * @return String
	 */
	public static String exceptMatches(String str, String regex) {
		return commonUtil.exceptMatches(str, regex);
	}
}
