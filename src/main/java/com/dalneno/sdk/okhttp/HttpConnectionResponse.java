/*
 * Holds the result filled in by HttpConnection.requestPost. requestOK and resultCode default to
 * false and -1, and responseJson is set only when ResultCode is "0". getResultMessage URL-decodes
 * the stored message on every read.
 */
package com.dalneno.sdk.okhttp;

import java.net.URLDecoder;

/**
 * 请求的结果
 *
 * 
 */
public class HttpConnectionResponse
{
	private boolean	requestOK		= false;	// 请求是否OK、
	private String responseJson		=null;	// 服务器反回的json字符串
	private int resultCode 			= -1 ;				// 服务器反馈结果参数之一，业务处理结果码
	private String resultMessage ; 			// 服务器反馈结果参数之一，业务处理结果描述

	public boolean isRequestOK()
	{
		return this.requestOK;
	}

	public void setRequestOK(boolean isSuccessful)
	{
		this.requestOK = isSuccessful;
	}

	public String getResponseJson()
	{
		return this.responseJson;
	}

	public void setResponseJson(String content)
	{
		this.responseJson = content;
	}

	public void setResultCode(int resultCode){
		this.resultCode = resultCode;
	}

	public int getResultCode(){
		return this.resultCode ;
	}

	public String getResultMessage()
	{
		try
		{
			// A null message or malformed percent escapes make decode throw; the stored value is
			// then returned unchanged.
			return URLDecoder.decode(this.resultMessage);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return this.resultMessage;
	}

	public void setResultMessage(String resultMessage){
		this.resultMessage = resultMessage;
	}
	
}
