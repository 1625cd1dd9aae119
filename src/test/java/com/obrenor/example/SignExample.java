/*
 * Follows the call order SignerImpl is used with in the tests: isUsbKeyExist, then login, then
 * signing. It expects the PIN, a text and a file path as args[0] to args[2].
 */
package com.obrenor.example;

import com.obrenor.client.impl.SignerImpl;

/**
 * 例子：找到 USB KEY，用 PIN 登录，签名一段文字，并把一个文件签名为旁边的 .p7 文件。
 * 参数：PIN 文字 文件
 */
public class SignExample {

	public static void main(String[] args) throws Exception {
		SignerImpl signer = new SignerImpl();
		if (!signer.isUsbKeyExist()) {
			System.out.println("No USB key found");
		} else if (!signer.login(args[0])) {
			System.out.println("Wrong PIN");
		} else {
			System.out.println("Signer: " + signer.getSignCertCN());
			System.out.println("Detached PKCS#7 of \"" + args[1] + "\": " + signer.signMessage(args[1]));
			signer.signFile(args[2], args[2] + ".p7");
			System.out.println("Signed " + args[2] + " into " + args[2] + ".p7");
		}
	}
}
