// Stand-in for the vendor's renamed Bouncy Castle class: encode/decode are org.bouncycastle.util.encoders.Base64's.
package cn.tca.TopBasicCrypto.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
