/*
 * Drives one PKCS#11 driver library through the xipki wrapper. getKeySlot must run first: it loads
 * and initializes the module and keeps the first initialized token, which getTokenInfo and the
 * private session() use. The other token calls share one read-write session opened on first use.
 * reset finalizes the module and clears all state so getKeySlot can start over. Wrapper errors
 * come out as the imported PKCS11Exception, a CAException, false or -1, depending on the method.
 */
package com.obrenor.base.service;

import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_RSA_PKCS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKM_SHA1_RSA_PKCS;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN;
import static org.xipki.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import cn.topca.security.pkcs11.jna.PKCS11Exception;

import com.obrenor.exception.CAException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xipki.pkcs11.wrapper.AttributeVector;
import org.xipki.pkcs11.wrapper.Mechanism;
import org.xipki.pkcs11.wrapper.PKCS11Module;
import org.xipki.pkcs11.wrapper.Session;
import org.xipki.pkcs11.wrapper.Slot;
import org.xipki.pkcs11.wrapper.Token;
import org.xipki.pkcs11.wrapper.TokenException;
import org.xipki.pkcs11.wrapper.TokenInfo;

/**
 * USBKEY 的 PKCS#11 访问
 */
public class PKCS11Service {

	//< log >
	private static final Logger log = LoggerFactory.getLogger(PKCS11Service.class);

	private final String libPath;
	private PKCS11Module module = null;
	private Token token = null;
	private Session session = null;

	//< constructor >----------------------------------------------------------------
	public PKCS11Service(String libPath) {
		this.libPath = libPath;
	}

	//< methods >0000000000000000000000000000000000000000000000000000000

	/**
	 * 加载驱动，返回第一个已初始化的 token 所在的 slot，无则 -1
	 */
	public long getKeySlot() throws IOException, TokenException {
		log.info(">>getKeySlot(" + libPath + ")");
		module = PKCS11Module.getInstance(libPath);
		try {
			// A driver already initialized in this process reports
			// CKR_CRYPTOKI_ALREADY_INITIALIZED; that code is swallowed so the module stays usable,
			// and any other error propagates.
			module.initialize();
		} catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
			if (e.getErrorCode() != CKR_CRYPTOKI_ALREADY_INITIALIZED)
				throw e;
		}
		// getSlotList(true) lists only slots with a token present; the first whose token reports
		// initialized is kept in token and its ID returned.
		for (Slot slot : module.getSlotList(true)) {
			if (slot.getToken().getTokenInfo().isTokenInitialized()) {
				token = slot.getToken();
				return slot.getSlotID();
			}
		}
		return -1;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		log.info(">>getTokenInfo()");
		return token.getTokenInfo();
	}

	/**
	 * 释放驱动（C_Finalize 同时关闭会话，即使 USBKEY 已拔出）
	 */
	public void reset() {
		log.info(">>reset()");
		try {
			// The null check lets reset run before getKeySlot or twice in a row; the fields below
			// are cleared even when finalize fails.
			if (module != null)
				module.finalize(null);
		} catch (TokenException e) {
			log.error(e.getMessage(), e);
		}
		session = null;
		token = null;
		module = null;
	}

	/**
	 * token 中的证书，以 CKA_ID 为键
	 */
	public HashMap<byte[], X509Certificate> getCertMap() throws CertificateException, PKCS11Exception {
		log.info(">>getCertMap()");
		// byte[] keys hash and compare by identity, so callers must iterate the entries rather
		// than look up by an ID array they built themselves.
		HashMap<byte[], X509Certificate> certMap = new HashMap<byte[], X509Certificate>();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		try {
			// Each certificate object is read for its CKA_ID and DER value and parsed; two
			// certificates with equal IDs both stay, because their arrays are distinct keys.
			for (long handle : session().findAllObjectsSingle(AttributeVector.newX509Certificate())) {
				AttributeVector attrs = session().getAttrValues(handle, CKA_ID, CKA_VALUE);
				certMap.put(attrs.id(), (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(attrs.value())));
			}
		} catch (TokenException e) {
			throw new PKCS11Exception(e);
		}
		return certMap;
	}

	/**
	 * 用户登录；PIN 错误返回 false
	 */
	public boolean usbKeyLogin(char[] pin) throws PKCS11Exception {
		log.info(">>usbKeyLogin(******)");
		try {
			session().login(CKU_USER, pin);
		} catch (org.xipki.pkcs11.wrapper.PKCS11Exception e) {
			// A wrong PIN yields false and an already logged-in user counts as success; any other
			// login error is wrapped.
			if (e.getErrorCode() == CKR_PIN_INCORRECT)
				return false;
			if (e.getErrorCode() != CKR_USER_ALREADY_LOGGED_IN)
				throw new PKCS11Exception(e);
		}
		return true;
	}

	public long getSessionState() throws CAException {
		log.info(">>getSessionState()");
		try {
			return session().getSessionInfo().getState();
		} catch (TokenException e) {
			log.error(e.getMessage(), e);
			throw new CAException(1);
		}
	}

	/**
	 * 与证书 CKA_ID 相同的私钥句柄，找不到时为 -1
	 */
	public long getPrivateKeyHandle(X509Certificate cert) {
		log.info(">>getPrivateKeyHandle()");
		try {
			// The certificate object whose value equals cert's DER is looked up, its CKA_ID read,
			// and the private key with that ID found. If either search comes back empty, [0]
			// throws, and the catch turns that into -1.
			long[] certs = session().findObjectsSingle(AttributeVector.newX509Certificate().value(cert.getEncoded()), 1);
			byte[] id = session().getAttrValues(certs[0], CKA_ID).id();
			return session().findObjectsSingle(AttributeVector.newPrivateKey().id(id), 1)[0];
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * 在 token 上签名；PKCS#11 没有 SM2 的标准机制，只支持 SHA1WithRSA
	 */
	public byte[] sign(long keyHandle, byte[] data, String alg)
			throws NoSuchAlgorithmException, SignatureException, PKCS11Exception, CertificateException {
		log.info(">>sign(" + alg + ")");
		// Only SHA1WithRSA, in any letter case, is accepted, and other names fail before the token
		// is touched. CKM_SHA1_RSA_PKCS hashes and pads on the token, so data is the message
		// itself, not a digest.
		if (!"SHA1WithRSA".equalsIgnoreCase(alg))
			throw new NoSuchAlgorithmException(alg);
		try {
			return session().signSingle(new Mechanism(CKM_SHA1_RSA_PKCS), keyHandle, data);
		} catch (TokenException e) {
			throw new PKCS11Exception(e);
		}
	}

	/**
	 * 在 token 上用 CKM_RSA_PKCS 解密
	 */
	public byte[] decode(String alg, byte[] data, long keyHandle) throws PKCS11Exception {
		log.info(">>decode(" + alg + ")");
		try {
			// alg is only logged; decryption always uses CKM_RSA_PKCS, PKCS#1 v1.5.
			return session().decryptSingle(new Mechanism(CKM_RSA_PKCS), keyHandle, data);
		} catch (TokenException e) {
			throw new PKCS11Exception(e);
		}
	}

	// 证书在登录前读取，所以无会话时打开读写会话
	private Session session() throws org.xipki.pkcs11.wrapper.PKCS11Exception {
		if (session == null)
			session = token.openSession(true);
		return session;
	}
}
