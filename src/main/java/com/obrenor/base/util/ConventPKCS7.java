/*
 * Wraps a signature computed elsewhere into a DER-encoded CMS ContentInfo of type signedData. It
 * has one signer, identified by issuer and serial number, the signer's certificate as the only
 * certificate, no CRLs and no signed attributes. The signature therefore has to cover the content
 * bytes directly.
 */
package com.obrenor.base.util;

import cn.tca.TopBasicCrypto.cms.CMSException;
import cn.tca.TopBasicCrypto.cms.CMSProcessable;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

/**
 * 把已有的签名值包装成 PKCS#7 SignedData（无签名属性）
 */
public class ConventPKCS7 {

	/**
	 * @param content 原文；为 null 时生成原文分离的签名
	 * @param signAlgorithm "SHA1WithRSA" 或 "SM3WithSM2"
	 */
	public byte[] getPKCS7Encoded(X509Certificate cert, byte[] signature, CMSProcessable content, String signAlgorithm)
			throws CertificateEncodingException, IOException, CMSException {
		// SHA-1 with rsaEncryption, both with NULL parameters, is the default; only the exact,
		// case-sensitive "SM3WithSM2" switches to the SM3/SM2 identifiers, which carry no
		// parameters.
		AlgorithmIdentifier digestAlg = new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
		AlgorithmIdentifier signAlg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
		if ("SM3WithSM2".equals(signAlgorithm)) {
			digestAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm3);
			signAlg = new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
		}
		// Re-parsing the DER gives the issuer as a Bouncy Castle X500Name for
		// IssuerAndSerialNumber.
		Certificate certificate = Certificate.getInstance(cert.getEncoded());
		SignerInfo signerInfo = new SignerInfo(
				new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(), cert.getSerialNumber())),
				digestAlg, (ASN1Set) null, signAlg, new DEROctetString(signature), null);
		// A null content leaves eContent absent, giving a detached signature; otherwise
		// getContent() must return a byte[], as CMSProcessableByteArray does, or the cast throws.
		ContentInfo encapContent = new ContentInfo(CMSObjectIdentifiers.data,
				content == null ? null : new DEROctetString((byte[]) content.getContent()));
		SignedData signedData = new SignedData(new DERSet(digestAlg), encapContent, new DERSet(certificate), null,
				new DERSet(signerInfo));
		return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
	}
}
