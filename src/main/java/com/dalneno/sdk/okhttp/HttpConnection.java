/*
 * Sends synchronous HTTP requests through one shared OkHttpClient. A RequestInfo built by its
 * Builder feeds the private requestPost, which adds headers and encodes the JSON body according to
 * encryptType. It then executes the call and reads the ResultCode, ResultMessage and
 * BodyEncryptType response headers to fill an HttpConnectionResponse and decode the body. With
 * reportCrash set, a separate client carrying a ReportCrashInterceptor is built for that call, and
 * the interceptor also receives any exception. The simpler requestPost and requestGet overloads
 * return raw OkHttp objects and leave closing the body to the caller; execute() blocks the calling
 * thread.
 */
package com.dalneno.sdk.okhttp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.dalneno.sdk.apm2.ReportCrashInterceptor;
import com.dalneno.sdk.common.HttpCommon;

import java.util.HashMap;

/**
 * 基于OKHttp的连接器
 * <p>
 * 目前支持HTTP的POST/GET传送数据
 * 
 * 
 */
public class HttpConnection
{

	// 服务器反馈结果参数之一，业务处理结果码（0为正确处理返回，其它为失败）
	private static final String			RESULT_CODE			= "ResultCode";
	// 服务器反馈结果参数之一，业务处理结果描述
	private static final String			RESULT_MESSAGE		= "ResultMessage";
	// 服务器反馈结果参数之一，数据加密方式，0:不加密,1:GZip,5/6:3DES(默认:0)
	private static final String			BODY_ENCRYPT_TYPE	= "BodyEncryptType";
	/**
	 * Used for every request body whatever the encryptType, including binary GZIP or cipher
	 * output.
	 */
	private static final MediaType		CONTENT_TYPE		= MediaType.parse("text/plain; charset=UTF-8");
	/**
	 * Algorithm name passed to the helper's 3DES routines for both encoding requests and decoding
	 * responses.
	 */
	private static final String			DES_ALGORITHM		= "DESede";

	// OkHttpClient共用一个就行
	private static OkHttpClient			mClient				= new OkHttpClient();

	// 加密类型，0是没加密，1是GZip加密，3是3DES加GZip 4是RSA加密,5是使用自定义密钥3des，6是服务器标准版3des加密
	public static final int				ENCRYPT_TYPE_NONE	= 0;
	public static final int				ENCRYPT_TYPE_GZIP	= 1;			// GZIP
	public static final int				ENCRYPT_TYPE_3DESGZIP=3;			// 3DES后再进行GZip加密方式
	public static final int				ENCRYPT_TYPE_RSA  = 4;          // RSA
	public static final int				ENCRYPT_TYPE_CUSTOM_3DES  = 5;//使用自定义密钥3des
	public static final int				ENCRYPT_TYPE_3DES  = 6;//使用服务器的3des
	
	/**
	 * Carries all per-request options into requestPost; the header map and key arrays are kept by
	 * reference, so changes the caller makes after build() are visible.
	 */
	public static class RequestInfo{
		private String url = null;
		private HashMap<String, String > headerMap = null;
		private String requestJson = null ;
		private int encryptType = ENCRYPT_TYPE_NONE;
		private String useKey = null;
		private byte[] modulusBytes = null;
		private byte[] exponentBytes = null;
		private boolean reportCrash = false;

		private RequestInfo(Builder builder){
			this.url = builder.url;
            this.headerMap = builder.headerMap;
            this.requestJson = builder.requestJson;
            this.encryptType = builder.encryptType;
            this.useKey = builder.useKey;
            this.modulusBytes = builder.modulusBytes;
            this.exponentBytes = builder.exponentBytes;
            this.reportCrash = builder.reportCrash;
		}

		public static class Builder{
			private String url = null;
			private HashMap<String, String > headerMap = null;
			private String requestJson = null ;
			private int encryptType = ENCRYPT_TYPE_NONE;
			private String useKey = null;
			private byte[] modulusBytes = null;
			private byte[] exponentBytes = null;
            private boolean reportCrash = false;
			public Builder url(String url){
				this.url = url;
				return this;
			}

			public Builder headerMap(HashMap<String, String > headerMap){
				this.headerMap = headerMap;
				return this;
			}

			public Builder requestJson(String json){
				this.requestJson = json;
				return this;
			}

			public Builder encryptType(int encryptType){
				this.encryptType = encryptType;
				return this;
			}

			public Builder useKey(String useKey){
				this.useKey = useKey;
				return this;
			}

			public Builder modulusBytes(byte[] modulusBytes){
				this.modulusBytes = modulusBytes;
				return this;
			}

			public Builder exponentBytes(byte[] exponentBytes){
				this.exponentBytes = exponentBytes;
				return this;
			}

			public Builder reportCrash(boolean reportCrash){
				this.reportCrash = reportCrash;
				return this;
			}

			/**
			 * Unset fields keep their defaults: no URL (the request is skipped), no headers, no
			 * body and ENCRYPT_TYPE_NONE.
			 */
			public RequestInfo build(){
				return new RequestInfo(this);
			}
		}
	}

	/**
	 * 请求POST，请求JSON信息。同步方式
	 * <p>
	 * 服务器反馈结果参数中的RESULT_CODE为0时表示成功
	 * 
	 * @param mRequestInfo
	 *            请求信息（URL、头信息、请求Json、加密类型、密钥等）
	 * 
	 * @return HttpConnectionResponse,,内部已RESULT_CODE为准，判断请求是否OK,当RESULT_CODE判为成功的时 内部ResponseJson就是回来的信息
	 **/
	public static HttpConnectionResponse requestPost(RequestInfo mRequestInfo){
		// Passes isEmpty=false, so a null or empty requestJson attaches no body at all.
		return requestPost(
				mRequestInfo.url,
				mRequestInfo.headerMap,
				mRequestInfo.requestJson,
				mRequestInfo.encryptType,
				mRequestInfo.useKey,
				mRequestInfo.modulusBytes,
				mRequestInfo.exponentBytes,
				mRequestInfo.reportCrash,
				false);
	}

	/**
	 * 请求POST，请求JSON信息为空时也发送POST请求。同步方式
	 * <p>
	 * 服务器反馈结果参数中的RESULT_CODE为0时表示成功
	 *
	 * @param mRequestInfo
	 *            请求信息（URL、头信息、请求Json、加密类型、密钥等）
	 *
	 * @return HttpConnectionResponse,,内部已RESULT_CODE为准，判断请求是否OK,当RESULT_CODE判为成功的时 内部ResponseJson就是回来的信息
	 **/
	public static HttpConnectionResponse requestPostEmpty(RequestInfo mRequestInfo){
		// Passes isEmpty=true, so a null or empty requestJson still produces a POST with an empty
		// body.
		return requestPost(
				mRequestInfo.url,
				mRequestInfo.headerMap,
				mRequestInfo.requestJson,
				mRequestInfo.encryptType,
				mRequestInfo.useKey,
				mRequestInfo.modulusBytes,
				mRequestInfo.exponentBytes,
				mRequestInfo.reportCrash,
				true);
	}
	/**
	 * Always returns a non-null result; requestOK stays false unless the HTTP status is 2xx and
	 * the ResultCode header is exactly "0".
	 */
	private static HttpConnectionResponse requestPost(
			String strUrl,
			HashMap<String, String > headerMap,
			String strRequestJson,
			int encryptType,
			String useKey,
			byte[] modulusBytes,
			byte[] exponentBytes,
			boolean reportCrash,
			boolean isEmpty
	)
	{
		ReportCrashInterceptor interceptor = null;
		HttpConnectionResponse httpConnectionResponse = new HttpConnectionResponse();

		try
		{
			// With an empty URL, no network call is made and the defaults are returned (requestOK
			// false, resultCode -1).
			if (TextUtils.isEmpty(strUrl)) {
				return httpConnectionResponse;
			}

			Request.Builder builder = new Request.Builder().url(strUrl);
			// header() replaces any earlier value, so each key is sent once with the map's value.
			if (headerMap != null && headerMap.size() > 0){
				for (String key : headerMap.keySet()){
					builder.header(key, headerMap.get(key));
				}
			}
			// For example, with ENCRYPT_TYPE_GZIP and "{}", the body is the gzip of those two
			// UTF-8 bytes. An encryptType outside the handled constants attaches no body, and
			// OkHttp then sends the request as a GET.
			if(!TextUtils.isEmpty(strRequestJson))
			{
				if (encryptType == ENCRYPT_TYPE_NONE) { // 不加密
					builder.post(RequestBody.create(CONTENT_TYPE, strRequestJson));
				} else if (encryptType == ENCRYPT_TYPE_GZIP) { // GZIP
					builder.post(RequestBody.create(CONTENT_TYPE, HttpConnectionHelper.encryptGZIP(strRequestJson.getBytes("UTF-8"))));
				} else if (encryptType == ENCRYPT_TYPE_3DES) {
					builder.post(RequestBody.create(CONTENT_TYPE, HttpConnectionHelper.des3EncodeECB(useKey, strRequestJson.getBytes(), DES_ALGORITHM)));
				} else if (encryptType == ENCRYPT_TYPE_3DESGZIP) { // 3DES加GZIP
					// 3DES runs first and its ciphertext is then gzipped, so the server must
					// gunzip before decrypting.
					builder.post(RequestBody.create(CONTENT_TYPE, HttpConnectionHelper.encryptGZIP(HttpConnectionHelper.des3EncodeECB(useKey,
							strRequestJson.getBytes(), DES_ALGORITHM))));
				} else if(encryptType == ENCRYPT_TYPE_RSA) {
					// RSA uses the modulus and exponent bytes instead of useKey.
					builder.post(RequestBody.create(CONTENT_TYPE, HttpConnectionHelper.rsaEncode(strRequestJson, modulusBytes, exponentBytes)));
				} else if (encryptType == ENCRYPT_TYPE_CUSTOM_3DES) {
					builder.post(RequestBody.create(CONTENT_TYPE, HttpConnectionHelper.des3EncodeECB(useKey, strRequestJson.getBytes(), DES_ALGORITHM)));
				}
			}else{
				// Here strRequestJson is null or "", so with isEmpty the body is always the empty
				// string; without isEmpty no body is attached and the request goes out as a GET.
				if(isEmpty){
					// 请求内容为空时发送空的POST请求体
					builder.post(RequestBody.create(CONTENT_TYPE, strRequestJson == null ? "" : strRequestJson));
				}
			}

			OkHttpClient client = mClient;
			// A fresh client is built for each such call; the interceptor reference is kept so the
			// catch block can forward exceptions to it.
			if (reportCrash){
				interceptor = new ReportCrashInterceptor();
                client = getOkHttpClient(interceptor);
            }

			Response response = client.newCall(builder.build()).execute();
			// On a non-2xx status the result keeps its defaults, and only the body is closed.
			if(response.isSuccessful())
			{
				boolean isSuccess = isResponseSuccessful(response);
				httpConnectionResponse.setRequestOK(isSuccess);	
				// resultCode and resultMessage are recorded whenever the HTTP status succeeds,
				// even when ResultCode is not "0", so callers can see the server's failure reason.
				httpConnectionResponse.setResultCode(HttpConnectionHelper.stringToInt(response.header(RESULT_CODE)));
				httpConnectionResponse.setResultMessage(response.header(RESULT_MESSAGE));
				if(isSuccess)
				{
					// Decoding follows the server's BodyEncryptType header, not the request's
					// encryptType; both 3DES codes decrypt with the same useKey. A value not
					// listed here, such as RSA or 3DESGZIP, leaves json null.
					int responseEncrypt = HttpConnectionHelper.stringToInt(response.header(BODY_ENCRYPT_TYPE));
					String json = null;
					if (responseEncrypt == ENCRYPT_TYPE_NONE) {
						json = response.body().string();
					} else if (responseEncrypt == ENCRYPT_TYPE_GZIP) {
						json = HttpConnectionHelper.decodeStringGZip(response.body());
					} else if (responseEncrypt == ENCRYPT_TYPE_3DES){
						json =  new String(HttpConnectionHelper.des3DecodeECB(useKey,response.body().bytes(),DES_ALGORITHM),"UTF-8");
					} else if (responseEncrypt == ENCRYPT_TYPE_CUSTOM_3DES){
						json =  new String(HttpConnectionHelper.des3DecodeECB(useKey,response.body().bytes(),DES_ALGORITHM),"UTF-8");
					}
					httpConnectionResponse.setResponseJson(json);
					
				}
			}
			// Releases the connection on both the success and the HTTP-failure paths.
			response.body().close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Only reportCrash calls create an interceptor, so only they forward the exception;
			// other calls just print it.
			if (interceptor != null){
				interceptor.onExceptionCallBack(e);
			}


		}
		return httpConnectionResponse;		
	}

    public interface ReportCrashCallback {
	    void onExceptionCallBack(Exception e);
    }

	/**
	 * Returns the shared client when interceptor is null. Otherwise it builds a new client from a
	 * default builder, which does not inherit mClient's configuration, and adds the interceptor as
	 * a network interceptor.
	 */
	public static OkHttpClient getOkHttpClient(ReportCrashInterceptor interceptor){
        OkHttpClient client = mClient;
        if (interceptor != null){
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okHttpClientBuilder.addNetworkInterceptor(interceptor);
            client = okHttpClientBuilder.build();
        }
        return client;
    }

	/**
	 * 请求POST，请求JSON信息。同步方式
	 *
	 * @param strUrl
	 *            请求URL
	 * @param strRequestJson
	 *            请求Json信息
	 *
	 * @return Response，请求失败或URL为空时返回 null
	 **/

	public static Response requestPost(String strUrl, String strRequestJson) {
		// Returns the live Response even for non-2xx statuses, and the caller must close its body;
		// returns null for an empty URL or on an exception.
		Response response = null;
		try {
			if (TextUtils.isEmpty(strUrl)) {
				return null;
			}
			Request.Builder builder = new Request.Builder().url(strUrl);
			// The JSON is sent as plain text with no encryption or GZIP.
			builder.post(RequestBody.create(CONTENT_TYPE, strRequestJson));
			response = mClient.newCall(builder.build()).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;

	}

	/**
	 * 请求POST，请求Form信息。同步方式
	 *
	 * @param strUrl
	 *            请求URL
	 * @param param
	 *            表单参数
	 *
	 * @return Response，请求失败或URL为空时返回 null
	 **/
	public static Response requestPost(String strUrl, HashMap<String,String>param) {
		Response response = null;
		try{
			if (TextUtils.isEmpty(strUrl)) {
				return null;
			}
			Request.Builder builder = new Request.Builder().url(strUrl);
			FormBody.Builder formBuilder = new FormBody.Builder();
			// A null param makes keySet() throw; the exception is caught and null is returned.
			for(String k : param.keySet()){
				formBuilder.add(k,param.get(k));
			}
			builder.post(formBuilder.build());
			response = mClient.newCall(builder.build()).execute();
		}catch (Exception e){
			e.printStackTrace();
		}
		return response;

    }

	/**
	 * 请求GET 同步方式
	 * 
	 * @param strUrl
	 *            请求URL
	 * 
	 * @return 返回结果的ResponseBody，未请求成功返回 null
	 **/
	public static ResponseBody requestGet(String strUrl)
	{
		// There is no empty-URL check; an invalid URL makes the builder throw, which is caught,
		// and null is returned. A returned body must be closed by the caller.
		try{
			Request request =  new Request.Builder().url(strUrl).build();
			Response response = mClient.newCall(request).execute();
			if(!response.isSuccessful()){
				response.body().close();
				return null;
			}
			return response.body();

		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 请求GET 带上context的User-Agent信息。同步方式
	 * 
	 * @param strUrl
	 *            请求URL
	 * 
	 * @return 如果没有请求结果返回 null
	 **/
	 public static ResponseBody requestGet(Context context,String strUrl){
		 try{
			 // Sets User-Agent to HttpCommon.getUserAgent(context), so OkHttp does not add its own
			 // default value.
			 Request request = new Request.Builder().removeHeader("User-Agent")
					 .addHeader("User-Agent",HttpCommon.getUserAgent(context)).url(strUrl).build();
			 Response response = mClient.newCall(request).execute();
			 if(!response.isSuccessful()){
				 response.body().close();
				 return null;
			 }
			 return response.body();

		 }catch(Exception e){
			 e.printStackTrace();
		 }
		 return null;
	 }
	/**
	 * 判断返回的结果, 服务器反馈结果参数中有相关的字段：ResultCode
	 * 正确的标识为：0 调用该函数返回true 其它返回函数返回false
	 * 
	 * @return
	 *            OK 返回true 其它返回false
	 **/
	private static boolean isResponseSuccessful(Response response){
		try{
			if( "0".equals(response.header(RESULT_CODE))){
				return true;
			} else{
				Log.e("HttpConnection fail!"," RESULT_CODE : " + response.header(RESULT_CODE) + " RESULT_MESSAGE : " + response.header(RESULT_MESSAGE));
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}


	
}
