/*
 * Runs SignerImpl against the PKCS#11 token reached through SystemRoot and SOFTHSM2_CONF, using
 * PIN 123456. It covers login, certificate selection, raw signatures checked with the JDK
 * Signature API, an RSA encrypt/decrypt round trip, and detached and attached PKCS#7 checked with
 * Bouncy Castle. Only loginChecksThePin carries @Order, and MethodOrderer.OrderAnnotation runs
 * unannotated methods after it.
 */
package com.obrenor.client.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrenor.exception.CAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.util.Base64;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Jobs on the stand-in USB key (stubs/usbkey.sh) that this JVM's SystemRoot and SOFTHSM2_CONF point at. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignerImplUsbKeyTest {

	/**
	 * Package-private so SignerImplExpiringKeyTest logs in with the same PIN.
	 */
	static final String PIN = "123456";

	@TempDir
	Path dir;

	// a new SignerImpl for each test: several share the driver in one JVM
	private static SignerImpl loggedIn() throws CAException {
		SignerImpl signer = new SignerImpl();
		assertTrue(signer.isUsbKeyExist());
		assertTrue(signer.login(PIN));
		return signer;
	}

	/**
	 * Takes the first SignerInfo, finds its certificate in the embedded set by issuer and serial
	 * number, and verifies with it. For a detached structure, the caller must build CMSSignedData
	 * with the content supplied, or there is nothing to hash.
	 */
	private static void assertVerifies(CMSSignedData signedData) throws Exception {
		SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder cert = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
	}

	// first: once the user is logged in, every session of this JVM is
	@Test
	@Order(1)
	void loginChecksThePin() throws Exception {
		SignerImpl signer = new SignerImpl();
		assertTrue(signer.isUsbKeyExist());
		// Called twice to check that repeated detection on one instance still succeeds.
		assertTrue(signer.isUsbKeyExist());
		// A wrong PIN must give false rather than an exception, and must leave hasLogin false.
		assertFalse(signer.login("000000"));
		assertFalse(signer.hasLogin());
		assertTrue(signer.login(PIN));
		assertTrue(signer.hasLogin());
	}

	@Test
	void certificatesAreToldApartByKeyUsage() throws Exception {
		SignerImpl signer = loggedIn();
		assertEquals("张三", signer.getSignCertCN());
		// In X.509 key usage order, index 1 is nonRepudiation and index 0 is digitalSignature, so
		// the signing certificate has nonRepudiation and the encryption one lacks
		// digitalSignature.
		assertTrue(signer.getSignCert().getKeyUsage()[1]);
		assertFalse(signer.getEncryptCert().getKeyUsage()[0]);
	}

	@Test
	void signMessageRawVerifiesWithTheSigningCertificate() throws Exception {
		SignerImpl signer = loggedIn();
		byte[] message = "待签名 text".getBytes(UTF_8);
		// The String overload is expected to return Base64 of the signature over the UTF-8 bytes;
		// RSA PKCS#1 v1.5 signing is deterministic, so both overloads must give equal arrays.
		byte[] signature = Base64.getDecoder().decode(signer.signMessageRaw("待签名 text"));
		assertArrayEquals(signature, signer.signMessageRaw(message));
		// The JDK's SHA1withRSA against the signing certificate's public key matches the
		// CKM_SHA1_RSA_PKCS mechanism used on the token.
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(signer.getSignCert());
		verifier.update(message);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void encryptRawThenDecryptRawGivesThePlaintext() throws Exception {
		SignerImpl signer = loggedIn();
		byte[] plain = "机密 secret".getBytes(UTF_8);
		// Only the round trip is checked, because PKCS#1 v1.5 encryption padding is random and the
		// ciphertext changes on each call.
		assertArrayEquals(plain, signer.decryptRaw(signer.encryptRaw(plain)));
	}

	@Test
	void signMessageAndSignFileAreDetachedPkcs7() throws Exception {
		SignerImpl signer = loggedIn();
		byte[] message = "待签名 text".getBytes(UTF_8);
		byte[] p7 = Base64.getDecoder().decode(signer.signMessage("待签名 text"));
		// A null signed content marks the structure as detached, so verification below has to
		// supply the message.
		assertNull(new CMSSignedData(p7).getSignedContent());
		assertVerifies(new CMSSignedData(new CMSProcessableByteArray(message), p7));
		Path file = Files.write(dir.resolve("file.txt"), message);
		// The one-argument signFile returns DER bytes directly, not Base64, and is verified the
		// same way as signMessage.
		assertVerifies(new CMSSignedData(new CMSProcessableByteArray(message), signer.signFile(file.toString())));
	}

	@Test
	void signFileIntoAnotherFileIsAnAttachedPkcs7() throws Exception {
		SignerImpl signer = loggedIn();
		String text = "文件内容 file content";
		byte[] content = text.getBytes(UTF_8);
		Path file = Files.write(dir.resolve("file.txt"), content);
		Path signed = dir.resolve("file.p7");
		// The two-argument form writes an attached PKCS#7 that embeds the file bytes; a missing
		// input gives code 7, as in file encryption.
		assertTrue(signer.signFile(file.toString(), signed.toString()));
		CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(signed));
		assertArrayEquals(content, (byte[]) signedData.getSignedContent().getContent());
		assertVerifies(signedData);
		CAException e = assertThrows(CAException.class,
				() -> signer.signFile(dir.resolve("missing").toString(), signed.toString()));
		assertEquals("CAException code 7", e.getMessage());
		// a stream whose available() tells of its first part alone
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(signer.signFile(new SequenceInputStream(new ByteArrayInputStream(content), new ByteArrayInputStream(content)), out));
		// Expecting the text twice shows the whole stream was read, not just the first part's 25
		// bytes.
		assertArrayEquals((text + text).getBytes(UTF_8), (byte[]) new CMSSignedData(out.toByteArray()).getSignedContent().getContent());
	}
}
