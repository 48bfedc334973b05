/*
 * Runs HttpConnection against a local HttpServer whose handler saves the method, headers and body
 * it receives, then answers with whatever the replaceable Reply returns. Each test sets reply and
 * status before it calls the client and checks both the client's result and the saved request.
 * crypt mirrors the client's GZIP and 3DES coding on the server side, so each encryptType can be
 * checked end to end. The last test reads the DataBase rows written by ReportCrashInterceptor.
 */
package com.dalneno.sdk.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.dalneno.sdk.apm2.data.DataBase;
import com.dalneno.sdk.common.HttpCommon;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

/**
 * HttpConnection的请求，服务器端由com.sun.net.httpserver在127.0.0.1上实现
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	/**
	 * 24 ASCII characters give the 24 UTF-8 bytes that a DESede key needs.
	 */
	private static final String KEY = "0123456789abcdefghijklmn";// 24字符的3DES密钥
	/**
	 * 9 + 6 + 10 + 150 + 2 = 177 UTF-8 bytes, more than one 117-byte RSA chunk, so type 4 must
	 * split the text.
	 */
	private static final String JSON = "{\"name\":\"测试\",\"text\":\"" + new String(new char[150]).replace('\0', 'x') + "\"}";

	interface Reply {
		byte[] answer(HttpExchange exchange) throws Exception;
	}

	private HttpServer server;
	private String url;
	// 服务器收到的请求
	private volatile String method;
	private volatile Headers headers;
	private volatile byte[] body;
	// 服务器的应答，默认原样返回请求内容
	private volatile int status = 200;
	/**
	 * By default the server echoes the request body back.
	 */
	private volatile Reply reply = exchange -> body;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back at 370.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			method = exchange.getRequestMethod();
			headers = exchange.getRequestHeaders();
			body = exchange.getRequestBody().readAllBytes();
			try {
				byte[] out = reply.answer(exchange);
				// In HttpServer, -1 means no body, while 0 would ask for chunked output.
				exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
				exchange.getResponseBody().write(out);
			} catch (Exception e) {
				// Any exception in a Reply becomes a bare 500 reply.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/path";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void answerHeaders(HttpExchange exchange, String resultCode, String resultMessage, int bodyEncryptType) {
		exchange.getResponseHeaders().add("ResultCode", resultCode);
		exchange.getResponseHeaders().add("ResultMessage", resultMessage);
		exchange.getResponseHeaders().add("BodyEncryptType", String.valueOf(bodyEncryptType));
	}

	/** 服务器端的GZIP/3DES编解码 */
	private static byte[] crypt(int type, int mode, byte[] data) throws Exception {
		// The server's encoding per type: 1 is GZIP only, 3 is 3DES inside GZIP, and 5 or above is
		// 3DES only. GZIP is removed before decrypting and added after encrypting, so the layers
		// unwrap in reverse order.
		boolean gzip = type == 1 || type == 3;
		if (gzip && mode == Cipher.DECRYPT_MODE) {
			data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		if (type == 3 || type >= 5) {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
			data = cipher.doFinal(data);
		}
		if (gzip && mode == Cipher.ENCRYPT_MODE) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
				zip.write(data);
			}
			data = out.toByteArray();
		}
		return data;
	}

	@Test
	public void requestPostEncryptsRequestAndDecodesResponse() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();
		reply = exchange -> {
			// The Encrypt header is set below to the same type as encryptType, so the handler
			// knows how the body was encoded.
			int type = Integer.parseInt(headers.getFirst("Encrypt"));
			byte[] json;
			if (type == 4) {// RSA逐块解密
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// 128 bytes is one ciphertext block for the 1024-bit key, so 256 bytes decrypt as
				// two blocks.
				for (int i = 0; i < body.length; i += 128) {
					out.write(cipher.doFinal(body, i, 128));
				}
				json = out.toByteArray();
			} else {
				json = crypt(type, Cipher.DECRYPT_MODE, body);
			}
			// Types 3 and 4 are answered in plain form, and the other types are answered in the
			// same encoding, so the client's decoding is tested both ways.
			int back = type == 3 || type == 4 ? 0 : type;
			answerHeaders(exchange, "0", "%E6%88%90%E5%8A%9F", back);
			return crypt(back, Cipher.ENCRYPT_MODE, json);
		};
		for (int type : new int[] {0, 1, 3, 4, 5, 6}) {
			HashMap<String, String> headerMap = new HashMap<>();
			headerMap.put("Encrypt", String.valueOf(type));
			HttpConnectionResponse response = HttpConnection.requestPost(new HttpConnection.RequestInfo.Builder()
					.url(url).headerMap(headerMap).requestJson(JSON).encryptType(type).useKey(KEY)
					.modulusBytes(publicKey.getModulus().toByteArray())
					.exponentBytes(publicKey.getPublicExponent().toByteArray()).build());
			assertEquals("POST", method);
			assertTrue("type " + type, response.isRequestOK());
			assertEquals(0, response.getResultCode());
			assertEquals("成功", response.getResultMessage());
			assertEquals("type " + type, JSON, response.getResponseJson());
		}
	}

	@Test
	public void requestPostFailsOnResultCodeOrEmptyUrl() {
		reply = exchange -> {
			answerHeaders(exchange, "7", "bad", 0);
			return body;
		};
		HttpConnectionResponse response = HttpConnection.requestPost(
				new HttpConnection.RequestInfo.Builder().url(url).requestJson(JSON).build());
		assertFalse(response.isRequestOK());
		assertEquals(7, response.getResultCode());
		assertEquals("bad", response.getResultMessage());
		assertNull(response.getResponseJson());

		// An empty URL fails before any request is made and reports resultCode -1.
		response = HttpConnection.requestPost(new HttpConnection.RequestInfo.Builder().url("").requestJson(JSON).build());
		assertFalse(response.isRequestOK());
		assertEquals(-1, response.getResultCode());
	}

	@Test
	public void requestPostEmptySendsEmptyBody() {
		HttpConnection.requestPostEmpty(new HttpConnection.RequestInfo.Builder().url(url).build());
		assertEquals("POST", method);
		assertEquals(0, body.length);
		// Without requestJson, requestPost falls back to GET, as the next assertion shows.
		HttpConnection.requestPost(new HttpConnection.RequestInfo.Builder().url(url).build());
		assertEquals("GET", method);
	}

	@Test
	public void requestPostJsonReturnsResponse() throws Exception {
		Response response = HttpConnection.requestPost(url, JSON);
		assertEquals("POST", method);
		assertEquals(JSON, response.body().string());
		assertNull(HttpConnection.requestPost("", JSON));
	}

	@Test
	public void requestPostFormSendsFields() throws Exception {
		HashMap<String, String> param = new HashMap<>();
		param.put("name", "a b&c");
		HttpConnection.requestPost(url, param).close();
		assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
		String form = new String(body, StandardCharsets.UTF_8);
		assertTrue(form.startsWith("name="));
		// substring(5) drops "name=" so that only the encoded value is decoded.
		assertEquals("a b&c", URLDecoder.decode(form.substring(5), "UTF-8"));
	}

	@Test
	public void requestGetReturnsBodyOrNull() throws Exception {
		reply = exchange -> "hello".getBytes(StandardCharsets.UTF_8);
		assertEquals("hello", HttpConnection.requestGet(url).string());
		assertEquals("GET", method);
		// A non-2xx status makes requestGet return null.
		status = 404;
		assertNull(HttpConnection.requestGet(url));
	}

	@Test
	public void requestGetSendsUserAgent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HttpConnection.requestGet(context, url).close();
		String userAgent = headers.getFirst("User-Agent");
		assertEquals(HttpCommon.getUserAgent(context), userAgent);
		assertTrue(userAgent.startsWith(context.getPackageName() + "/"));
	}

	@Test
	public void reportCrashSavesFailedRequests() throws Exception {
		DataBase dataBase = DataBase.getInstance(RuntimeEnvironment.getApplication());
		dataBase.execSQL("DELETE FROM " + DataBase.TABLE_NAME);
		// The header claims type 6 but the body is not 3DES, so the client's decryption fails and
		// the crash report runs.
		reply = exchange -> {// 返回的内容不是3DES
			answerHeaders(exchange, "0", "ok", 6);
			return "plain".getBytes(StandardCharsets.UTF_8);
		};
		HttpConnection.RequestInfo.Builder builder = new HttpConnection.RequestInfo.Builder()
				.url(url).requestJson(JSON).useKey(KEY);
		// With reportCrash false this failure writes no row; the call with true writes the first
		// row, with status 200.
		HttpConnection.requestPost(builder.reportCrash(false).build());
		HttpConnection.requestPost(builder.reportCrash(true).build());
		int closedPort;
		// Binding and then closing gives a port where nothing listens, so the next request is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		// The builder still carries reportCrash(true), so this failed connection writes the second
		// row, with errCode -1.
		HttpConnection.requestPost(builder.url("http://127.0.0.1:" + closedPort + "/down").build());

		Cursor cursor = dataBase.query("SELECT host, path, serverIP, resultCode, errCode FROM "
				+ DataBase.TABLE_NAME + " ORDER BY _id");
		// Two rows means the call with reportCrash false wrote nothing.
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("127.0.0.1", cursor.getString(0));
		assertEquals("/api/path", cursor.getString(1));
		assertEquals("127.0.0.1", cursor.getString(2));
		// resultCode holds the header text "0", not a number.
		assertEquals("0", cursor.getString(3));
		assertEquals(200, cursor.getInt(4));
		cursor.moveToNext();
		assertEquals(-1, cursor.getInt(4));
		cursor.close();
	}
}
