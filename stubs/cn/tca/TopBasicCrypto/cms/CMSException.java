// Stand-in for the vendor's renamed Bouncy Castle class: hands on to org.bouncycastle.cms.CMSException.
package cn.tca.TopBasicCrypto.cms;

public class CMSException extends org.bouncycastle.cms.CMSException {

	private static final long serialVersionUID = 1L;

	public CMSException(String msg) {
		super(msg);
	}
}
