package com.obrenor.client.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrenor.exception.CAException;

import org.junit.jupiter.api.Test;

/** This JVM's stand-in USB key holds certificates that end in 10 days; the JVM is headless. */
class SignerImplExpiringKeyTest {

	@Test
	void signingNearTheCertificatesEndShowsAWarningThatFailsHeadless() throws Exception {
		SignerImpl signer = new SignerImpl();
		assertTrue(signer.isUsbKeyExist());
		assertTrue(signer.login(SignerImplUsbKeyTest.PIN));
		CAException e = assertThrows(CAException.class, () -> signer.signMessageRaw("text"));
		assertEquals("CAException code 4", e.getMessage());
	}
}
