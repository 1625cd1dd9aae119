package com.obrenor.client.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** This JVM's SystemRoot has no System32 with a configured driver. */
class SignerImplNoDriverTest {

	@Test
	void isUsbKeyExistIsFalseWithoutADriver() throws Exception {
		SignerImpl signer = new SignerImpl();
		assertFalse(signer.isUsbKeyExist());
		// again: the service left from the first call is reset before looking anew
		assertFalse(signer.isUsbKeyExist());
	}
}
