/*
 * Declares the USB key operations: detecting a key, logging in with a PIN, and reading the signing
 * and encryption certificates. It also covers signing strings, bytes or files, raw asymmetric
 * encryption and decryption, and deriving a key string for file encryption and decryption. Every
 * method reports failure through CAException.
 */
package com.obrenor.client;

import java.security.cert.X509Certificate;

import com.obrenor.exception.CAException;

/**
 * USBKEY 签名、加解密接口
 */
public interface ISigner {

	boolean isUsbKeyExist() throws CAException;

	boolean hasLogin() throws CAException;

	boolean login(String password) throws CAException;

	String getSignCertCN() throws CAException;

	X509Certificate getSignCert() throws CAException;

	X509Certificate getEncryptCert() throws CAException;

	String signMessage(String toSignStr) throws CAException;

	byte[] signMessage(byte[] message) throws CAException;

	String signMessageRaw(String toSignStr) throws CAException;

	byte[] signMessageRaw(byte[] message) throws CAException;

	byte[] encryptRaw(byte[] message) throws CAException;

	byte[] decryptRaw(byte[] message) throws CAException;

	byte[] signFile(String toSignFile) throws CAException;

	String getSymmKeySeed(String seed) throws CAException;

	boolean encryptFile(String originalFilePath, String encryptedFilePath, String keyAndIv) throws CAException;

	boolean decryptFile(String encryptFilePath, String decryptFilePath, String keyAndIv) throws CAException;
}
