/*
 * Collects details of one HTTP call into a ContentValues that the two callbacks share. intercept
 * fills in the request's host, path, route addresses, body lengths and timings as the call passes
 * through the OkHttp chain. onExceptionCallBack then adds the last HTTP status and writes the row
 * into the DataBase events table. The row is written only when that callback runs, so intercept
 * has to run first for the row to carry request data.
 */
package com.dalneno.sdk.apm2;

import android.content.ContentValues;
import android.content.Context;

import com.dalneno.sdk.apm2.data.DataBase;
import com.dalneno.sdk.okhttp.HttpConnection;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 记录请求信息，请求失败时存入数据库的events表
 * 
 * 
 */
public class ReportCrashInterceptor implements Interceptor, HttpConnection.ReportCrashCallback {
	private final long createTime = System.currentTimeMillis();
	private final ContentValues values = new ContentValues();
	/**
	 * Stays -1 when no response arrived, such as on a refused connection, so the stored errCode
	 * tells a network failure apart from an HTTP status.
	 */
	private int httpCode = -1;/*HTTP状态码，没有返回时为-1*/

	public ReportCrashInterceptor() {
		values.put("requestTime", createTime);
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		long start = System.currentTimeMillis();
		Request request = chain.request();
		values.put("host", request.url().host());
		values.put("path", request.url().encodedPath());
		Connection connection = chain.connection();
		// chain.connection() is non-null only when OkHttp runs this as a network interceptor, and
		// these route and socket lookups depend on it.
		values.put("proxy", connection.route().proxy().toString());
		values.put("serverIP", connection.route().socketAddress().getAddress().getHostAddress());
		values.put("clientIP", connection.socket().getLocalAddress().getHostAddress());
		values.put("requestLength", request.body() == null ? 0 : request.body().contentLength());
		// Measures the time from construction to reaching the network: an instance built at 1000
		// ms that reaches here at 1150 ms records connectTime 150.
		values.put("connectTime", start - createTime);

		Response response = chain.proceed(request);
		values.put("transTime", System.currentTimeMillis() - start);
		// OkHttp reports -1 here when the body length is not known in advance, such as for chunked
		// replies.
		values.put("responseLength", response.body().contentLength());
		// Stored as the raw header text, or as null when the server sent no ResultCode header.
		values.put("resultCode", response.header("ResultCode"));
		httpCode = response.code();
		return response;
	}

	@Override
	public void onExceptionCallBack(Exception e) {
		values.put("errCode", httpCode);
		try {
			// Gets the application Context through reflection, so the callback needs no Context
			// argument; any failure here or in insert is only printed and never reaches the
			// caller.
			Context context = (Context) Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			DataBase.getInstance(context).insert(DataBase.TABLE_NAME, values);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
