// Stand-in for the vendor's cn.topca.api.cert.TCACryptoUtil: SM4/CBC/PKCS7Padding through Bouncy Castle.
package cn.topca.api.cert;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class TCACryptoUtil {

	public static byte[] symmEnc(String alg, byte[] key, byte[] iv, byte[] data) throws CertApiException {
		return symm(true, alg, key, iv, data);
	}

	public static byte[] symmDec(String alg, byte[] key, byte[] iv, byte[] data) throws CertApiException {
		return symm(false, alg, key, iv, data);
	}

	private static byte[] symm(boolean encrypt, String alg, byte[] key, byte[] iv, byte[] data) throws CertApiException {
		if (!"SM4".equalsIgnoreCase(alg)) {
			throw new CertApiException("unsupported algorithm " + alg, null);
		}
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()));
		try {
			// IV shorter than the 16-byte block is padded with zeros
			cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), Arrays.copyOf(iv, Math.max(iv.length, 16))));
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			len += cipher.doFinal(out, len);
			return Arrays.copyOf(out, len);
		} catch (InvalidCipherTextException | IllegalArgumentException e) {
			throw new CertApiException(e.getMessage(), e);
		}
	}
}
