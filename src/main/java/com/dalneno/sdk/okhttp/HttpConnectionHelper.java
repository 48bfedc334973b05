/*
 * Static codecs that HttpConnection uses for bodies: GZIP compression, GZIP decoding of response
 * bodies, 3DES-ECB encryption and decryption, and chunked RSA public-key encryption. stringToInt
 * turns result parameters into numbers and falls back to 0 instead of throwing.
 */
package com.dalneno.sdk.okhttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;

/**
 * HttpConnection的辅助类：GZIP、3DES、RSA的编解码及结果参数的转换
 * 
 * 
 */
public class HttpConnectionHelper {

	/**
	 * GZIP压缩
	 */
	public static byte[] encryptGZIP(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing writes the GZIP trailer, so the bytes must be read only after this call, or the
		// output would be cut short.
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * 解压GZIP的返回内容，按UTF-8转为字符串
	 */
	public static String decodeStringGZip(ResponseBody body) throws IOException {
		// The try-with-resources closes the source, which also releases the ResponseBody.
		try (BufferedSource source = Okio.buffer(new GzipSource(body.source()))) {
			return source.readUtf8();
		}
	}

	/**
	 * 3DES加密，ECB模式，PKCS5填充
	 */
	public static byte[] des3EncodeECB(String key, byte[] data, String algorithm) throws Exception {
		return des3ECB(Cipher.ENCRYPT_MODE, key, data, algorithm);
	}

	/**
	 * 3DES解密，ECB模式，PKCS5填充
	 */
	public static byte[] des3DecodeECB(String key, byte[] data, String algorithm) throws Exception {
		return des3ECB(Cipher.DECRYPT_MODE, key, data, algorithm);
	}

	/**
	 * The UTF-8 bytes of the key must have a length the algorithm accepts, for example 24 bytes
	 * for DESede, or init throws.
	 */
	private static byte[] des3ECB(int mode, String key, byte[] data, String algorithm) throws Exception {
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), algorithm));
		return cipher.doFinal(data);
	}

	/**
	 * RSA公钥加密（RSA/ECB/PKCS1Padding），超过一块的内容分块加密
	 */
	public static byte[] rsaEncode(String text, byte[] modulusBytes, byte[] exponentBytes) throws Exception {
		// Signum 1 keeps the value positive even when the bytes come from BigInteger.toByteArray
		// with a leading zero sign byte.
		BigInteger modulus = new BigInteger(1, modulusBytes);
		RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, new BigInteger(1, exponentBytes));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
		byte[] data = text.getBytes("UTF-8");
		// Largest plaintext per chunk: a 1024-bit modulus gives 128 - 11 = 117, so 177 bytes
		// become chunks of 117 and 60 and two 128-byte ciphertexts joined into 256 bytes.
		int block = (modulus.bitLength() + 7) / 8 - 11;// PKCS1填充占11字节
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty text runs no iterations and returns an empty array.
		for (int i = 0; i < data.length; i += block) {
			out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
		}
		return out.toByteArray();
	}

	/**
	 * 服务器反馈的结果参数转为数字，为空或不是数字时为0
	 */
	public static int stringToInt(String value) {
		try {
			// Null and non-numeric text both throw inside parseInt, so "7" gives 7 and null or
			// "abc" gives 0.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}
}
