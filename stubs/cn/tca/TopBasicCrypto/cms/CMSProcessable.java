// Stand-in for the vendor's renamed Bouncy Castle interface: hands on to org.bouncycastle.cms.CMSProcessable.
package cn.tca.TopBasicCrypto.cms;

public interface CMSProcessable extends org.bouncycastle.cms.CMSProcessable {
}
