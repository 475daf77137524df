/*
 * Obtains an access token for one device by POSTing a form to the server's "/app/token" endpoint,
 * with grant_type "udid", the udid, the client id and the secret. getToken reads the whole body
 * and parses it as JSON. When apistatus is 1 and a result object is present, it stores
 * access_token, refresh_token and uid on the instance, where the public accessToken and uid fields
 * can then be read.
 */
package com.valtaren.wchat.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.util.TextUtils;
import org.apache.log4j.Logger;

public class AuthToken {
	private static final Logger logger = Logger.getLogger(AuthToken.class);
	private static final String IOYOUYUN_APP_TOKEN = "/app/token";
	/**
	 * A single static HttpClient is shared by every AuthToken instance.
	 */
	private static HttpClient httpClient = new HttpClient();
	
	String appToken;
	public String accessToken;
	String refreshToken;

	public String uid;

	String udid;
	String clientId;
	String secret;
	
	public AuthToken(String api_server, String udid, String clientId, String secret){
		this.appToken = api_server + IOYOUYUN_APP_TOKEN;	
		this.udid = udid;	
		this.clientId = clientId;
		this.secret = secret;
	}

	public boolean getToken() {
		PostMethod method=new PostMethod(appToken);
		method.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		method.addParameter("redirect_url", "urn:ietf:wg:oauth:2.0:oob");
		method.addParameter("grant_type", "udid");
		method.addParameter("udid", udid);
		method.addParameter("client_id", clientId);
		method.addParameter("client_secret", secret);
		try {
			int statusCode = httpClient.executeMethod(method);
			// Any status other than 200 skips parsing without a log line, and the result then
			// depends on whatever accessToken already holds.
			if (statusCode == 200) {
				StringBuilder result = new StringBuilder();
				InputStream in = method.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, method.getResponseCharSet()));
				String inputLine = null;
				while((inputLine = reader.readLine()) != null){
					result.append(inputLine);
				}
				in.close();
				JSONObject responseObject = JSON.parseObject(result.toString());
				// If apistatus is absent, getInteger yields null and intValue throws, which the
				// catch below turns into a false return.
				if (responseObject == null || responseObject.getInteger("apistatus").intValue() != 1) {
					logger.error("getToken res=" + result.toString());
				} else {
					JSONObject resultObject = responseObject.getJSONObject("result");
					if (resultObject != null) {
						accessToken = resultObject.getString("access_token");
						refreshToken = resultObject.getString("refresh_token");
						this.uid = "" + resultObject.getInteger("uid");
					}
				}
			}
		} catch (Exception e) {
			logger.error("getToken error", e);
			return false;
		} finally {
			method.releaseConnection();
		}
		// Success is judged by the field, so a token kept from an earlier successful call still
		// yields true after a failed request.
		return !TextUtils.isEmpty(this.accessToken);
	}
}
