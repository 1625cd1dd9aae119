/*
 * Returns one regex group from the certificate subject in RFC 2253 form, taken from the first
 * match anywhere in that string. A subject with no match throws NoMatchingException, and a group
 * that took no part gives null.
 */
package com.obrenor.util;

import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateUtil {

	/**
	 * 用正则表达式匹配证书主题，返回第一个匹配的 group 组
	 */
	public static String matchSubject(X509Certificate cert, String regex, int group) throws NoMatchingException {
		String subject = cert.getSubjectX500Principal().getName();
		Matcher matcher = Pattern.compile(regex).matcher(subject);
		if (!matcher.find()) {
			throw new NoMatchingException("No match of [" + regex + "] in [" + subject + "]");
		}
		return matcher.group(group);
	}
}
