// Stand-in for the vendor's cn.topca.security.pkcs11.jna.PKCS11Exception: a PKCS#11 error.
package cn.topca.security.pkcs11.jna;

public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public PKCS11Exception(Throwable cause) {
		super(cause);
	}
}
