// Stand-in for the vendor's cn.topca.api.cert.CertApiException.
package cn.topca.api.cert;

public class CertApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
