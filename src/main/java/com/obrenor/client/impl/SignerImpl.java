/*
 * Signs data, reads certificates and encrypts or decrypts on top of a PKCS#11 token reached
 * through native libraries in the Windows system directory. Callers must call isUsbKeyExist first,
 * which sets the shared PKCS11Service field. They must then call login, which loads the signing
 * and encryption certificates from the token before logging in. The signing and decryption methods
 * read those fields, so they depend on that order. Every signing path goes through rawSignature,
 * which checks the signing certificate's remaining validity, chooses SM3WithSM2 or SHA1WithRSA
 * from its key algorithm and signs on the token. File encryption uses SM4 with a key and IV string
 * from getSymmKeySeed and does not use the token.
 */
package com.obrenor.client.impl;

import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.CMSProcessable;
import cn.tca.TopBasicCrypto.cms.CMSProcessableByteArray;
import cn.tca.TopBasicCrypto.util.encoders.Base64;
import cn.topca.api.cert.CertApiException;
import cn.topca.api.cert.TCA;
import cn.topca.api.cert.TCACryptoUtil;
import cn.topca.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.base.CAConstant;
import com.obrenor.base.ClientConfig;
import com.obrenor.base.service.PKCS11Service;
import com.obrenor.base.util.ConventPKCS7;
import com.obrenor.client.ISigner;
import com.obrenor.exception.CAException;
import com.obrenor.util.CertificateUtil;
import com.obrenor.util.NoMatchingException;
import com.obrenor.util.SystemConstant;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xipki.pkcs11.wrapper.PKCS11Constants;

/**
 * All token-dependent methods share this instance's state: ps, signCert, encCert and commonName.
 * reset clears ps and both certificates together.
 */
public class SignerImpl implements ISigner{

	//< log >
	private static final Logger log = LoggerFactory.getLogger(SignerImpl.class);

	//< properties >0000000000000000000000000000000000000000000000000
	private PKCS11Service ps = null;

	/**
	 * Certificate whose keyEncipherment bit is set. encryptRaw uses its public key and decryptRaw
	 * finds its private key on the token. With a single-certificate token it is the same object as
	 * signCert.
	 */
	private X509Certificate encCert = null;
	/**
	 * Certificate with both the digitalSignature and nonRepudiation key-usage bits set. Its key
	 * algorithm picks the signature scheme and its notAfter drives the expiry check.
	 */
	private X509Certificate signCert = null;
	
	/**
	 * A lookbehind takes the text after "CN=", with one optional space on each side of "=", up to
	 * the next comma, so the attribute name is not part of the match; for "CN=Test User,O=Org" the
	 * match is "Test User".
	 */
	private static final String REGEXFORCN = "(?<=CN\\s{0,1}=\\s{0,1})[^,]+(?=\\s{0,1},{0,1})";
	/**
	 * Set by initUserInfo; with several certificates it keeps the CN matched last. reset does not
	 * clear it.
	 */
	private String commonName = null;
	
	private static String p11lib = ClientConfig.clientP11lib;
	/**
	 * Holds the list reference read from ClientConfig when this class is initialized;
	 * isUsbKeyExist probes its entries in order.
	 */
	private static List<String> p11libList = ClientConfig.dllList;
	
	//< constructor >----------------------------------------------------------------
	public SignerImpl() {
		// Passes a JSON configuration with a license value and empty trustCA and keyStore arrays
		// to TCA.config. A CertApiException is only logged, so the object is still constructed.
		try {
			TCA.config("{\"license\":\"MIIG5AYJKoZIhvcNAQcCoIIG1TCCBtECAQExDjAMBggqgRzPVQGDEQUAMIICKQYJKoZIhvcNAQcBoIICGgSCAhZ7Iklzc3VlciI6IigoKC4qQ049aVRydXNDaGluYSBSU0EgVGVzdCBVc2VyIENBLiopfCguKk9VPVRlc3QuKil8KC4qTz1pVHJ1c0NoaW5hLiopfCguKkM9Q04uKikpezR9fCgoLipDTj1pVHJ1c0NoaW5hIFNNMiBUZXN0IFVzZXIgQ0EuKil8KC4qT1U9VGVzdC4qKXwoLipPPWlUcnVzQ2hpbmEuKil8KC4qQz1DTi4qKSl7NH18KCguKkNOPWlUcnVzQ2hpbmEgRW50ZXJwcmlzZSBVc2VyIENBIC0gUlNBLiopfCguKk9VPUVudGVycHJpc2UuKil8KC4qTz1pVHJ1c0NoaW5hLiopfCguKkM9Q04uKikpezR9fCgoLipDTj1pVHJ1c0NoaW5hIEVudGVycHJpc2UgVXNlciBDQSAtIFNNMi4qKXwoLipPVT1FbnRlcnByaXNlLiopfCguKk89aVRydXNDaGluYS4qKXwoLipDPUNOLiopKXs0fXwoKC4qTz3lpKnlqIHor5rkv6HmtYvor5Xns7vnu58uKikpezF9KSIsInZlcnNpb24iOiIxLjAuMC4xIiwic29mdFZlcnNpb24iOiIzLjEuMC4wIiwibm90YWZ0ZXIiOiIyMDI4LTExLTA3Iiwibm90YmVmb3JlIjoiMjAxOC0xMS0wNyIsIm5vQWxlcnQiOiJ0cnVlIn2gggNEMIIDQDCCAuWgAwIBAgIUXyWc2syCu37zBbMAe4uOyb35tfIwDAYIKoEcz1UBg3UFADBVMSYwJAYDVQQDDB3lpKnor5rlronkv6HmtYvor5VTTTLnlKjmiLdDQTEOMAwGA1UECwwFVE9QQ0ExDjAMBgNVBAoMBVRPUENBMQswCQYDVQQGEwJDTjAeFw0xNDA5MjYwNzQ2MDhaFw0xNTA5MjYwNzQ2MDhaMDExGDAWBgNVBAMMD1NpZ25FU0EyMDE0MDkyNzEVMBMGA1UECgwM5aSp6K+a5a6J5L+hMFkwEwYHKoZIzj0CAQYIKoEcz1UBgi0DQgAElhZ4UuYjL2ZO535qLQsF4ujGGCc7odxAZuxCGXh+94nOhXHQLLO3/G9ZjnLuXeoDB3n0Bsj4iboW2X/AA5KFiaOCAbMwggGvMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMIGKBggrBgEFBQcBAQR+MHwwegYIKwYBBQUHMAKGbmh0dHA6Ly9Zb3VyX1NlcnZlcl9OYW1lOlBvcnQvVG9wQ0EvdXNlckVucm9sbC9jYUNlcnQ/Y2VydFNlcmlhbE51bWJlcj01QTQ3RUNGMTA1ODA0QTVDNkE1QjIyOTI5Qjc1REYwREZCQzBENzk2MFcGA1UdLgRQME4wTKBKoEiGRlBvcnQvVG9wQ0EvcHVibGljL2l0cnVzY3JsP0NBPTVBNDdFQ0YxMDU4MDRBNUM2QTVCMjI5MjlCNzVERjBERkJDMEQ3OTYwbwYDVR0fBGgwZjBkoGKgYIZeaHR0cDovL1lvdXJfU2VydmVyX05hbWU6UG9ydC9Ub3BDQS9wdWJsaWMvaXRydXNjcmw/Q0E9NUE0N0VDRjEwNTgwNEE1QzZBNUIyMjkyOUI3NURGMERGQkMwRDc5NjAfBgNVHSMEGDAWgBQ9icZHy3GFsNk71kiwidnn/u/a2TAdBgNVHQ4EFgQUSzvtf4eChoegEpKxLuYAJdi1EQAwDAYIKoEcz1UBg3UFAANHADBEAiC9tNcXzI0fmOxsbqvtcvksS6kl3yXzH1qTPyuE7ldhggIg6D6HGfkXjg3n7Bqob7UNuzqb3GIgPzdWQeeam10yhHsxggFFMIIBQQIBATBtMFUxJjAkBgNVBAMMHeWkqeivmuWuieS/oea1i+ivlVNNMueUqOaIt0NBMQ4wDAYDVQQLDAVUT1BDQTEOMAwGA1UECgwFVE9QQ0ExCzAJBgNVBAYTAkNOAhRfJZzazIK7fvMFswB7i47Jvfm18jAMBggqgRzPVQGDEQUAoGkwGAYJKoZIhvcNAQkDMQsGCSqGSIb3DQEHATAcBgkqhkiG9w0BCQUxDxcNMTUwNTAxMTQwNDU4WjAvBgkqhkiG9w0BCQQxIgQgXW9V6Mry3iSO+nGFVSIWZvZlfAyouiIepXB2SWuopFEwDAYIKoEcz1UBgi0FAARGMEQCILtmCFpdK6+QOhq00XvbqaSDbSdnfn0xbKXVYd+Wn24uAiD0soWoLCWqGAdlvZwW8NJH1UX7TNtYy1Mk1AK2DJvGkA==\",\"trustCA\":[],\"keyStore\":[]}");
		} catch (CertApiException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	//< methods >0000000000000000000000000000000000000000000000000000000

	/**
	 * 检查USBKEY是否存在
	 */
	@Override
	public boolean isUsbKeyExist() throws CAException {

		log.info(">>isUsbKeyExistent()");
		// A successful getTokenInfo on the existing service returns at once without scanning. Any
		// exception drops ps and the cached certificates, so the scan starts fresh and the next
		// login reloads certificates.
		if (ps != null) {
			try {
				ps.getTokenInfo();
				return true;
			} catch (Exception e) {
				ps.reset();
				reset();
			}
		}
		
		// Libraries are only looked for in the Windows system directory; without it this throws an
		// unchecked RuntimeException rather than a CAException.
		if(CAConstant.WINDOWS_SYSTEM32 == null){
			log.error("未找到SYSTEM32目录");
			throw new RuntimeException("SYSTEM32 directory not found");
		}
		// Builds each path as the system directory, the separator and the name, for example
		// SYSTEM32 + separator + "a.dll". The first library whose key slot is not -1 stays in ps
		// and ends the search. A library that returns -1 or throws moves on to the next, so when
		// none succeeds, ps holds the last library's service and false is returned.
		for (String libPath : p11libList) {
			String providerLibPath = CAConstant.WINDOWS_SYSTEM32.concat(
					SystemConstant.FILE_SPARATOR).concat(libPath);
			ps = new PKCS11Service(providerLibPath);
		
			if (ps == null) {
				log.error("p11 instance is null ");
				return false;
			}
	
			try {
				if (ps.getKeySlot() == -1) {
					continue;
				}
	
				log.debug("isUsbKeyExistent: YES");
				return true;
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		log.error("Error UsbKeyExistent return false ");
		return false;
	}
	
	@Override
	public boolean hasLogin() throws CAException{
		log.info(">>hasLogin()");
		// Requires ps from isUsbKeyExist. Only a read/write user session (CKS_RW_USER_FUNCTIONS)
		// counts as logged in; a read-only user session or a public session gives false.
		long sessionState = ps.getSessionState();
		log.info("sessionState["+sessionState+"]");
		if(sessionState == PKCS11Constants.CKS_RW_USER_FUNCTIONS){
			log.info("hasLogin return true");
			return true;
		}else{
			log.error("hasLogin return false");
			return false;
		}
	}
	
    /**
     * USBKEY 登陆
     */
    @Override
    public boolean login(String password) throws CAException {
    	log.info(">>login(******)");
    	try{
    		// Certificates are read before logging in, and only while one of them is missing. A
    		// CAException(12) from initUserInfo passes through unchanged; CertificateException
    		// becomes code 2 and PKCS11Exception code 1.
    		if(signCert == null || encCert == null)
    			this.initUserInfo();
			boolean flag = ps.usbKeyLogin(password.toCharArray());
			log.info(">>loginFlag["+flag+"]");
			return flag;
    	}catch (CertificateException e) {
    		log.error(e.getMessage(), e);
			throw new CAException(2);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(1);
		} 
    }
	
	/**
	 * 获取签名证书通用名(即：人名等，可能为中文) [登录后才可以获取 ]
	 * 
	 * @return 签名证书通用名
	 */
	@Override
	public String getSignCertCN() throws CAException {
		log.info(">>getSignCertCN()");
		try {
			// Returns the value cached by initUserInfo, which is null until login has loaded the
			// certificates.
			return commonName;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(-1);
		}
	}

	/**
	 * 获取签名证书
	 */
	@Override
	public X509Certificate getSignCert() throws CAException {
		log.info(">>getSignerCert()");
		try {
			return signCert;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(-1);
		}
	}

	/**
	 * 获取加密证书
	 */
	@Override
	public X509Certificate getEncryptCert() throws CAException {
		log.info(">>getSignerCert()");
		try {
			// Null until login loads certificates.
			return encCert;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(-1);
		}
	}

	/**
	 * 对字符串进行分离签名，包装成PKCS7原文和签名分离的的签名
	 * 
	 * @param toSignStr
	 *            待签名字符串
	 * @return BASE64编码的签名
	 */
	@Override
	public String signMessage(String toSignStr) throws CAException {
		log.info(">>signMessage(toSignStr)");
		log.debug("toSignStr["+toSignStr+"]");
		try {
			// Encodes the text as UTF-8 before signing, so a verifier must use the same UTF-8
			// bytes. The PKCS#7 result is returned as Base64 text.
			byte[] signData = this.signMessage(toSignStr.getBytes("UTF-8"));
			log.info("message get bytes whith (UTF-8)");
			return new String(Base64.encode(signData));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			throw new CAException(3);
		}

	}

	/**
	 * 对原文进行分离签名，包装成PKCS7原文和签名分离的的签名
	 * 
	 * @param message
	 *            待签名数据
	 * @return byte[] 签名
	 */
	@Override
	public byte[] signMessage(byte[] message) throws CAException{
		log.info(">>signMessage("+message+")");
		try {
			String signAlgorithm = "SHA1WithRSA";
			// Keys reporting SM2, the SM2 OID or the EC OID get SM3WithSM2; any other key,
			// including RSA, gets SHA1WithRSA. This name labels the PKCS#7 structure, while
			// rawSignature repeats the same rule to produce the signature itself.
			if (signCert.getPublicKey().getAlgorithm()
					.equals("SM2")
					|| signCert
							.getPublicKey()
							.getAlgorithm()
							.equals(cn.topca.security.x509.AlgorithmId.SM2_oid
									.toString())
					|| signCert
							.getPublicKey()
							.getAlgorithm()
							.equals(cn.topca.security.x509.AlgorithmId.EC_oid
									.toString())) {
				signAlgorithm = "SM3WithSM2";
			}

			byte[] signature = this.rawSignature(message);
			
			ConventPKCS7 conventPKCS7 = new ConventPKCS7();
			
			// The content argument is null here, unlike in signFile(InputStream, OutputStream),
			// which passes the data. This matches the detached form named in the method comment.
			// Failures map to codes 23, 8 and 11.
			return conventPKCS7.getPKCS7Encoded(signCert, signature, null, signAlgorithm);
		} catch (CertificateEncodingException e) {
			log.error(e.getMessage(),e);
			throw new CAException(23);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		} catch (CMSException e) {
			log.error(e.getMessage(), e);
			throw new CAException(11);
		}
	}

	public boolean signFile(String toSignFile,String fileSigned)throws CAException {
		log.info(">>signFile("+toSignFile+","+fileSigned+")");
		boolean signFile;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(toSignFile);
			// The output file is created or truncated before signing starts, so a failed signature
			// can leave an empty file.
			out = new FileOutputStream(fileSigned);
			signFile = signFile(in, out);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(),e);
			throw new CAException(7);
		} finally {
			// Both streams are closed even when signing throws. A failure to close throws
			// CAException(8), which replaces any exception already leaving the try block.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new CAException(8);
			}
		}
		return signFile;
	}

	public boolean signFile(InputStream in, OutputStream out)throws
			CAException {
		log.info(">>signFile("+in+","+out+")");
		try {
			// Reads the whole input into memory (readAllBytes needs Java 9 or later). The same
			// bytes are both signed and embedded.
			byte[] inbyte = in.readAllBytes();

			String signAlgorithm = "SHA1WithRSA";
			if (signCert.getPublicKey().getAlgorithm()
					.equals("SM2")
					|| signCert
							.getPublicKey()
							.getAlgorithm()
							.equals(cn.topca.security.x509.AlgorithmId.SM2_oid
									.toString())
					|| signCert
							.getPublicKey()
							.getAlgorithm()
							.equals(cn.topca.security.x509.AlgorithmId.EC_oid
									.toString())) {
				signAlgorithm = "SM3WithSM2";
			}
			log.debug("signAlgorithm["+signAlgorithm+"]");
			byte[] signature = this.rawSignature(inbyte);
			
			ConventPKCS7 conventPKCS7 = new ConventPKCS7();
			
			// Wrapping the data as CMS content puts the original bytes into the PKCS#7 output,
			// unlike signMessage(byte[]). out is written but neither flushed nor closed here; the
			// caller owns both streams.
			CMSProcessable cmsProcessable = new CMSProcessableByteArray(inbyte);
			signature = conventPKCS7.getPKCS7Encoded(signCert, signature, cmsProcessable, signAlgorithm);
			
			out.write(signature);

		} catch (CertificateEncodingException e) {
			log.error(e.getMessage(),e);
			throw new CAException(23);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		} catch (CMSException e) {
			log.error(e.getMessage(), e);
			throw new CAException(11);
		}
		// Every path that does not throw returns true.
		return true;
	}

	public boolean signFile(InputStream in, OutputStream out, int mode)
			throws CAException {
		log.info(">>signFile("+in+","+out+","+mode+")");
		// mode is only logged, so every mode gives the same signature with the content embedded.
		return this.signFile(in, out);
	}

	/**
	 * 对字符串进行原文签名 仅仅是基本的PKCS1的签名，没有原文封装PKCS7格式
	 * 
	 * @param toSignStr
	 *            待签名字符串
	 * @return BASE64编码的签名
	 */
	@Override
	public String signMessageRaw(String toSignStr) throws CAException {
		log.info(">>signMessageRaw("+toSignStr+")");
		try {
			// Uses the same UTF-8 encoding as signMessage(String), but the Base64 holds the bare
			// token signature with no PKCS#7 wrapper.
			return new String(Base64.encode(this.signMessageRaw(toSignStr.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			throw new CAException(3);
		}
	}

	//用加密证书公钥进行RSA加密
	@Override
	public byte[] encryptRaw(byte[] message) throws CAException {
		log.info(">>encryptRaw(message byte[])");
		// Encrypts in software with the encryption certificate's public key; the token takes no
		// part in this step.
		PublicKey pubKey = encCert.getPublicKey();

		try {
			// "RSA" with no mode or padding takes the provider default, which for the standard JDK
			// provider is ECB with PKCS#1 v1.5 padding. One call then accepts at most the key size
			// in bytes minus 11, for example 245 bytes with a 2048-bit key. Longer input raises
			// IllegalBlockSizeException, reported as code 26.
			Cipher c = Cipher.getInstance("RSA");
			c.init(Cipher.ENCRYPT_MODE, pubKey);
			return c.doFinal(message);
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
			throw new CAException(5);
		} catch (NoSuchPaddingException e) {
			log.error(e.getMessage(), e);
			throw new CAException(26);
		} catch (IllegalBlockSizeException e) {
			log.error(e.getMessage(), e);
			throw new CAException(26);
		} catch (BadPaddingException e) {
			log.error(e.getMessage(), e);
			throw new CAException(26);
		} catch (InvalidKeyException e) {
			log.error(e.getMessage(), e);
			throw new CAException(26);
		}
	}

	@Override
	public byte[] decryptRaw(byte[] message) throws CAException {
		log.info(">>decryptRaw(message byte[])");
		// The private key handle is found on the token from encCert, so this needs ps and loaded
		// certificates. The algorithm name passed is SHA1withRSA whatever the key type.
		long privateKeyHandle = ps.getPrivateKeyHandle(encCert);
		try {
			return ps.decode("SHA1withRSA", message,privateKeyHandle);
		} catch (PKCS11Exception e) {
			log.error(e.getMessage(), e);
			throw new CAException(1);
		}
	}

	/**
	 * 对原文进行RAW签名 签名后不包装成PKCS7格式对象
	 * 
	 * @param message
	 *            待签名数据
	 * @return byte[] 签名
	 */
	@Override
	public byte[] signMessageRaw(byte[] message) throws CAException {
		log.info(">>signMessageRaw(message byte[])");
		return rawSignature(message);
	}

	private byte[] rawSignature(byte[] message)
			throws CAException {
		log.info(">>rawSignature(message byte[])");
		// Whole days left on the signing certificate. A value from 0 to 30 inclusive shows a
		// warning and signing continues. A negative value shows a dialog and then refuses to sign
		// with code 4.
		long num = check_certDate();
		if(num >= 0 && num <= 30){
			String msg = "证书有效期还剩余"+num+"天";
			log.info(msg);
			try{
				// Message type 2 is JOptionPane.WARNING_MESSAGE. The modal dialog blocks signing
				// until it is dismissed. Without a display, showMessageDialog throws
				// HeadlessException, which turns the warning into a CAException(4).
				JOptionPane.showMessageDialog(null, msg,"提示",2);
			}catch(Exception e){
				log.error(e.getMessage(), e);
				throw new CAException(4);
			}
		}
		if(num < 0 ){
			String msg = "证书已过期";
			log.info(msg);
			try{
				JOptionPane.showMessageDialog(null, msg,"提示",2);
			}catch(Exception e){
				log.error(e.getMessage(), e);
				throw new CAException(4);
			}
			log.error("证书过期 " + "  签名失败 ");
			throw new CAException(4);
		}
		// The signing key is found on the token through its certificate, so this needs ps and
		// signCert from login.
		long privateKeyHandle = ps.getPrivateKeyHandle(signCert);
		log.info("privateKeyHandle["+privateKeyHandle+"]");
		String signAlgorithm = "SHA1WithRSA";
		// Same rule as in signMessage; here the chosen name is what the token signs with.
		if (signCert.getPublicKey().getAlgorithm()
				.equals("SM2")
				|| signCert
						.getPublicKey()
						.getAlgorithm()
						.equals(cn.topca.security.x509.AlgorithmId.SM2_oid
								.toString())
				|| signCert
						.getPublicKey()
						.getAlgorithm()
						.equals(cn.topca.security.x509.AlgorithmId.EC_oid
								.toString())) {
			signAlgorithm = "SM3WithSM2";
		}
		try {
			// Failures map to codes: 5 for an unknown algorithm, 6 for a signature failure, 1 for
			// a token error and 2 for a certificate error.
			return ps.sign(privateKeyHandle,message,signAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			log.error("Error! sign return null");
			log.error(e.getMessage(), e);
			throw new CAException(5);
		} catch (SignatureException e) {
			log.error("Error! sign return null");
			log.error(e.getMessage(), e);
			throw new CAException(6);
		} catch (PKCS11Exception e) {
			log.error("Error! sign return null");
			log.error(e.getMessage(), e);
			throw new CAException(1);
		} catch (CertificateException e) {
			log.error(e.getMessage(), e);
			throw new CAException(2);
		}
	}
	
	private void initUserInfo() throws CertificateException,PKCS11Exception,CAException{
		log.info(">>initUserInfo()");
		// Certificates on the token are keyed by byte-array ids. byte[] keys compare by identity,
		// so entries are reached only through keySet.
		HashMap<byte[], X509Certificate> certMap = ps.getCertMap();
		int certSize = certMap.size();
		HashMap<String, X509Certificate> matchcertMap = new HashMap<String, X509Certificate>();
		X509Certificate x509cert = null;
		String certcn = null;
		String keyUsage = "";
		Set<byte[]> certKeyIDs = certMap.keySet();
		// With two or more certificates, each is sorted by its key-usage bits. Indexes 0 and 1
		// (digitalSignature and nonRepudiation) mark the signing certificate; otherwise index 2
		// (keyEncipherment) marks the encryption one. When several certificates qualify, the last
		// one visited wins.
		if (certSize > 1) {
			for(byte[] certKid : certKeyIDs){
				x509cert = certMap.get(certKid);				    
				keyUsage = "" ;
				if(x509cert.getKeyUsage()[0] && x509cert.getKeyUsage()[1]){
					keyUsage = "_sign";
					signCert = x509cert;
				}else if(x509cert.getKeyUsage()[2]){
					keyUsage = "_enc";
					encCert = x509cert;
				}else{
					keyUsage = "_unkown";
				}
				try{
					// A subject without a CN is logged and left out of matchcertMap, but the
					// signCert or encCert assignment above still stands.
					certcn = CertificateUtil.matchSubject(x509cert, REGEXFORCN, 0);
					commonName = certcn;
					certcn = certcn+keyUsage;
					matchcertMap.put(certcn, x509cert);
					log.info("cert match certcn["+certcn+"]");
				}catch(NoMatchingException e){
					log.error(e.getMessage());
				}
			}
		}
		// A single certificate is used only if it has both digitalSignature and keyEncipherment;
		// it then serves as both signing and encryption certificate. Otherwise nothing is
		// recorded.
		if(certSize == 1){
			byte[] certKid = certKeyIDs.iterator().next();
			x509cert = certMap.get(certKid);				    
			if(x509cert.getKeyUsage()[0] && x509cert.getKeyUsage()[2]){
				try{
					certcn = CertificateUtil.matchSubject(x509cert, REGEXFORCN, 0);
					commonName = certcn;
					signCert = x509cert;
					encCert = x509cert;
					matchcertMap.put(certcn+"_sign", x509cert);
					matchcertMap.put(certcn+"_enc", x509cert);
					log.info("cert match certcn["+certcn+"]");
				}catch(NoMatchingException e){
					log.error(e.getMessage());
				}
			}
		}
		// matchcertMap is used only for this count: an empty token, or no certificate with a CN,
		// ends with code 12.
		if(matchcertMap.size() < 1){
			log.error("No Find Match Certificate Error!");
			throw new CAException(12);
		}
		// Having only one of the two certificates is printed to standard output and accepted, so
		// later calls that need the missing one find it null.
		if(signCert == null || encCert == null){
			System.out.println("非双证！测试阶段不处理");
		}
	}

	/**
	 * The next isUsbKeyExist rescans and the next login reloads certificates; commonName is kept.
	 */
	private void reset(){
		log.info(">>reset()");
		signCert = null;
		encCert = null;
		ps = null;
	}
	
	//证书剩余有效天数，1天=24 * 60 * 60 * 1000毫秒
	private long check_certDate() throws CAException{
		log.info(">>check_certDate()");
		if(signCert == null){
			log.error("user cert is null,未找到用户证书");
			throw new CAException(12);
		}
		Date currentTime = new Date();
		Date certNotAfterdate = signCert.getNotAfter();
		
	    //一天的毫秒数
		long interval =  1 * 24 * 60 * 60 * 1000;  
		long afterTime = certNotAfterdate.getTime();
		long curTime = currentTime.getTime();
		// Divides the milliseconds to notAfter by 86,400,000 and casts to int. Integer division
		// truncates toward zero, so 36 hours left gives 1 and 12 hours past expiry gives 0, not
		// -1.
		int days = (int) ((afterTime - curTime) / interval);
	    return days; 

    }

	/*
	 * 由8字节字符串种子生成对称密钥和IV，格式为 BASE64(key)-BASE64(iv)
	 * 
	 * */
	@Override
	public String getSymmKeySeed(String seed) throws CAException{
		log.info("getSymmKey");
		// The seed must be exactly 8 chars; any other length gives code 8.
		if(seed.length() != 8){
			log.error("seed值长度异常，getSymmKey return null");
			throw new CAException(8);
		}
		
		String keyAndIv = null;
		byte[] iv = new byte[8];
		try {
			 // The key is the 16-byte MD5 digest of the seed in the platform default charset. The
			 // IV is the first 8 bytes of its UTF-8 form. An ASCII seed gives the same bytes for
			 // both, and any 8-char seed yields at least 8 UTF-8 bytes.
			 MessageDigest md=MessageDigest.getInstance("MD5");
			 md.update(seed.getBytes());
			 byte[] key = md.digest();

			 System.arraycopy(seed.getBytes("utf-8"), 0, iv, 0, 8);
				 	
			 // Standard Base64 never contains "-", so the string splits back into two parts. A
			 // 16-byte key gives 24 characters and an 8-byte IV gives 12, for 37 characters in
			 // total.
			 keyAndIv = new String(Base64.encode(key))+"-"+new String(Base64.encode(iv));
		} catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage(), e);
			throw new CAException(5);
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage(), e);
			throw new CAException(3);
		}
		return keyAndIv;
	}
	
	@Override
	public boolean encryptFile(String originalFilePath, String encryptedFilePath, String keyAndIv) throws CAException{
		byte[] encryptedData;
		log.info(">>encryptFile(originalFilePath:"+originalFilePath+",encryptedFilePath:"+encryptedFilePath+")");
		// The whole file is read into memory before encryption.
		byte[] oriBytes = inputFile(originalFilePath);
		// Expects the "key-iv" form from getSymmKeySeed: index 0 is the key and index 1 the IV.
		String[] strs = keyAndIv.split("-");
		try {
			byte[] key = Base64.decode(strs[0]);
			byte[] iv = Base64.decode(strs[1]);
			encryptedData = TCACryptoUtil.symmEnc("SM4", key, iv, oriBytes);
			// 将字节数组写入文件
			outputFile(encryptedFilePath, encryptedData);
			return true;
		} catch (CertApiException e) {
			// A crypto failure here returns false, whereas decryptFile throws code 25 for the same
			// exception type.
			log.error(e.getMessage(), e);
			return false;
		}
	}
	
	@Override
	public boolean decryptFile(String encryptFilePath, String decryptFilePath, String keyAndIv) throws CAException{
		
		
		log.info(">>decryptFile(encryptFilePath:"+encryptFilePath+",decryptFilePath:"+decryptFilePath+")");
		File encryptedF = new File(encryptFilePath);
		if(encryptedF.exists()){
			if(encryptedF.isDirectory()){
			}
		}
		// Reads the whole encrypted file first. The output stream is opened before symmDec runs,
		// so a decryption failure leaves an empty output file. Both streams close through
		// try-with-resources.
		try (InputStream fis = new FileInputStream(encryptedF)) {
			byte[] bytes = fis.readAllBytes();
			String[] strs = keyAndIv.split("-");
			try (OutputStream fos = new FileOutputStream(decryptFilePath)) {
				bytes = TCACryptoUtil.symmDec("SM4", Base64.decode(strs[0]), Base64.decode(strs[1]), bytes);
				fos.write(bytes);
				fos.flush();
			}
			return true;
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new CAException(7);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		} catch (CertApiException e) {
			log.error(e.getMessage(), e);
			throw new CAException(25);

		}
		
	}

	@Override
	public byte[] signFile(String toSignFile) throws CAException {
		log.info(">>signFile("+toSignFile+")");
		InputStream in = null;
		try {
			in = new FileInputStream(toSignFile);
			byte[] bytes = in.readAllBytes();
			// Although it takes a file path, this returns the signMessage(byte[]) result and
			// writes nothing.
			return signMessage(bytes);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(),e);
			throw new CAException(7);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
				throw new CAException(8);
			}
		}
	}

	
	private static byte[] inputFile(String path) throws CAException {
		File file = new File(path);
		try (FileInputStream fis = new FileInputStream(file)) {
			// Copies the file in 1000-byte chunks; 1000 is only the starting capacity, and the
			// buffer grows as needed.
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) { //当文件数据读完时该方法会返回-1
				bos.write(b, 0, n);
			}
			bos.close();
			return bos.toByteArray();
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new CAException(7);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		}

	}

	private static void outputFile(String path, byte[] content) throws CAException {
		
		File outputFile = new File(path);
		// 将字节数组写入文件
		try (FileOutputStream fos = new FileOutputStream(outputFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos)) {
			// Resources close in reverse order, so the buffered stream is flushed into the file
			// stream before that stream is closed.
			bos.write(content);
		} catch (FileNotFoundException e) {
			log.error(e.getMessage(), e);
			throw new CAException(7);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new CAException(8);
		}
	  
	}
}
