package com.obrenor.client.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** This JVM's SystemRoot has no System32 with a configured driver. */
class SignerImplNoDriverTest {

	@Test
	void isUsbKeyExistIsFalseWithoutADriver() throws Exception {
		assertFalse(new SignerImpl().isUsbKeyExist());
	}
}
