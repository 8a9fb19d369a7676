/*
 * Produces the Base64 form, without line breaks, of a string's AES/ECB/PKCS5 encryption keyed by
 * NetWorkClient.AES_KEY.
 */
package com.beldabex.apk;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	// 用 NetWorkClient.AES_KEY 做 AES 加密，结果 Base64 编码
	public static String Aes_encode(String content) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key's UTF-8 byte length must be 16, 24 or 32, or init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(NetWorkClient.AES_KEY.getBytes("UTF-8"), "AES"));
		return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
