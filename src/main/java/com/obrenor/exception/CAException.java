/*
 * Exception whose message is "CAException code N" for integer code N.
 */
package com.obrenor.exception;

/**
 * 带错误码的异常
 */
public class CAException extends Exception {

	private static final long serialVersionUID = 1L;

	public CAException(int code) {
		super("CAException code " + code);
	}
}
