/*
 * Exercises the key-and-IV string from getSymmKeySeed and encryptFile/decryptFile round trips in a
 * JUnit temporary directory. It also checks the error codes for a wrong key or a missing input
 * file, and the RuntimeException from isUsbKeyExist.
 */
package com.obrenor.client.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrenor.exception.CAException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that need no USB key; this JVM runs without SystemRoot. */
class SignerImplTest {

	/**
	 * JUnit creates a new test instance per method by default, so each test gets its own
	 * SignerImpl.
	 */
	private final SignerImpl signer = new SignerImpl();

	@TempDir
	Path dir;

	/**
	 * Expects a key-and-IV string of two Base64 parts joined by '-'; a seed of seven characters
	 * instead of eight must fail with code 8.
	 */
	@Test
	void symmKeySeedIsMd5KeyAndSeedIv() throws Exception {
		// MD5("12345678") = 25d55ad283aa400af464c76d713c07ad
		assertEquals("JdVa0oOqQAr0ZMdtcTwHrQ==-MTIzNDU2Nzg=", signer.getSymmKeySeed("12345678"));
		CAException e = assertThrows(CAException.class, () -> signer.getSymmKeySeed("1234567"));
		assertEquals("CAException code 8", e.getMessage());
	}

	@Test
	void encryptFileThenDecryptFileGivesTheOriginal() throws Exception {
		// These are 42 bytes in UTF-8, spanning three 16-byte SM4 blocks once padded, so chaining
		// across blocks is covered.
		byte[] original = "SM4 文件加密 test, more than one block".getBytes(UTF_8);
		Path plain = Files.write(dir.resolve("plain.txt"), original);
		String keyAndIv = signer.getSymmKeySeed("abcdefgh");
		assertTrue(signer.encryptFile(plain.toString(), dir.resolve("enc").toString(), keyAndIv));
		// The encrypted file must differ from the input, so a plain copy would fail the test.
		assertFalse(Arrays.equals(original, Files.readAllBytes(dir.resolve("enc"))));
		assertTrue(signer.decryptFile(dir.resolve("enc").toString(), dir.resolve("dec").toString(), keyAndIv));
		assertArrayEquals(original, Files.readAllBytes(dir.resolve("dec")));
	}

	@Test
	void decryptFileWithAnotherKeyOrAMissingFileFails() throws Exception {
		Path plain = Files.write(dir.resolve("plain.txt"), "secret".getBytes(UTF_8));
		String enc = dir.resolve("enc").toString();
		assertTrue(signer.encryptFile(plain.toString(), enc, signer.getSymmKeySeed("abcdefgh")));
		String otherKey = signer.getSymmKeySeed("hgfedcba");
		// Expected codes: 25 when decrypting with a different key, and 7 when the input file is
		// missing, on both encrypt and decrypt.
		CAException e = assertThrows(CAException.class, () -> signer.decryptFile(enc, enc + ".dec", otherKey));
		assertEquals("CAException code 25", e.getMessage());
		String missing = dir.resolve("missing").toString();
		e = assertThrows(CAException.class, () -> signer.encryptFile(missing, enc, otherKey));
		assertEquals("CAException code 7", e.getMessage());
		e = assertThrows(CAException.class, () -> signer.decryptFile(missing, enc, otherKey));
		assertEquals("CAException code 7", e.getMessage());
	}

	@Test
	void isUsbKeyExistWithoutSystemRootThrows() {
		// Relies on the environment lacking SystemRoot, which makes CAConstant.WINDOWS_SYSTEM32
		// null; any RuntimeException subtype passes.
		assertThrows(RuntimeException.class, signer::isUsbKeyExist);
	}
}
