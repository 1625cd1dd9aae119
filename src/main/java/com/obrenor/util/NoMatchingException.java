/*
 * Checked exception with a message only, thrown by CertificateUtil.matchSubject.
 */
package com.obrenor.util;

/**
 * 正则表达式无匹配
 */
public class NoMatchingException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoMatchingException(String message) {
		super(message);
	}
}
