// Stand-in for the vendor's cn.topca.security.x509.AlgorithmId: only the two OIDs that SignerImpl compares.
package cn.topca.security.x509;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public class AlgorithmId {

	public static final ASN1ObjectIdentifier SM2_oid = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
	public static final ASN1ObjectIdentifier EC_oid = new ASN1ObjectIdentifier("1.2.840.10045.2.1");
}
