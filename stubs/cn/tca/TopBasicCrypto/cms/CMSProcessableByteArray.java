// Stand-in for the vendor's renamed Bouncy Castle class: hands on to org.bouncycastle.cms.CMSProcessableByteArray.
package cn.tca.TopBasicCrypto.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray implements CMSProcessable {

	public CMSProcessableByteArray(byte[] bytes) {
		super(bytes);
	}
}
