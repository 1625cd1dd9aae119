// Stand-in for the vendor's licence check cn.topca.api.cert.TCA: it cannot verify a licence that the
// vendor signed, so it always refuses.
package cn.topca.api.cert;

public class TCA {

	public static void config(String config) throws CertApiException {
		throw new CertApiException("licence not verified: this is a stand-in for the vendor's TCA", null);
	}
}
