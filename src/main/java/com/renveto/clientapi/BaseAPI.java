/*
 * Sends signed HTTP POST requests to the server off the main thread and hands the result back
 * through a RenvetoResponseHandler. Subclasses set the host, context path, key environment and
 * Android context, then call uploadFile for multipart form uploads or sendJsonRequest for JSON
 * bodies. Each helper runs an AsyncTask: doInBackground builds the query string, derives a signing
 * key from SecureKeyManager, posts, and wraps the body in a Response. onPostExecute then
 * broadcasts an upgrade intent when the body reports one and calls the handler. If no response
 * body is produced, the handler receives a "999" BaseResponse instead.
 */
package com.renveto.clientapi;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.FormInfo;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.Response;
import com.renveto.clientapi.bean.UserRequest;
import com.renveto.clientapi.util.RenvetoUtils;
import com.renveto.clientapi.util.LogUtility;
import com.renveto.security.SecureKeyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * 
 * Base API class for all renveto API
 */
public abstract class BaseAPI {

	/**
	 * Joined directly with the request path and query string to form each URL; getHost is read
	 * inside doInBackground, so a setHost call made before that runs changes where the request
	 * goes.
	 */
	protected String host;
	protected String contextPath;
	/**
	 * Passed to SecureKeyManager.getEncryptionKey when deriving the key that signs each request.
	 */
	protected SecureKeyManager.Environment environment;
	/**
	 * Used only to obtain the LocalBroadcastManager that sends the upgrade intent.
	 */
	protected Context context;
	private static final String TAG = "RenvetoAPI";
	
	
	/**
	 * Action of the local broadcast sent whenever a response body's upgrade value is above zero;
	 * that value goes in the UPGRADE_STATUS extra and the body's version in UPGRADE_VERSION.
	 */
	public static final String UPGRADE_INTENT = "com.renveto.android.UPGRADE_INTENT";
	/**
	 * Values a receiver can compare with the UPGRADE_STATUS extra; the helpers here only test for
	 * a value above zero and pass it through unchanged.
	 */
	public static final int FORCE_UPGRADE = 2;
	public static final int UPGRADE_AVAILABLE = 1;
	public static final String UPGRADE_STATUS = "UPGRADE_STATUS";
	public static final String UPGRADE_VERSION = "UPGRADE_VERSION";
	
	/**
	 * Each key serves both as a query parameter name and as an entry in the map hashed into the
	 * signature.
	 */
	private static final String API_VERSION_KEY = "apiVersion";
	private static final String APP_VERSION_KEY = "appVersion";
	private static final String PLATFORM_KEY = "platform";
	private static final String FLAVOR_KEY = "flavor";
	
	
	
	/**
	 * 
	 * Constructs the BaseAPI
	 * 
	 * @param host
	 * @param contextPath
	 * @param environment
	 * @param context android context parameter
	 */

	public BaseAPI(String host, String contextPath, SecureKeyManager.Environment environment,Context context) {
		this.host = host;
		this.contextPath = contextPath;
		this.environment = environment;
		this.context = context;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getHost() {
		return host;
	}

	/**
	 * sets the host value
	 * @param host
	 */

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * 
	 * Utility method to post files
	 * 
	 * @param _url the url to which send the request
	 * @param req the renveto Request object
	 * @param handler the callback handler
	 * @param expectedClass the class type the API expects to be serialized into
	 * 
	 * @return NULL always as this uses AsyncTask and the result is async'ed using the handler
	 */
	protected <T extends BaseResponse> Response uploadFile(String _url, Request req, RenvetoResponseHandler handler, Class<? extends BaseResponse> expectedClass) {

		// Final copies let the anonymous AsyncTask capture the arguments; url is also handed to
		// execute and read back as params[0].
		final String url = _url;
		final Request fReq = req;
		final RenvetoResponseHandler fHandler = handler;
		final Class<? extends BaseResponse> fExpectedClass = expectedClass;

		new AsyncTask<String, Integer, Response>() {
			@Override
			protected Response doInBackground(String... params) {

				Response response = null;

				try {
					HttpHeaders requestHeaders = new HttpHeaders();
					requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
					// The request's user info must be a FormInfo; any other type throws here, and
					// the catch below then leaves the response null.
					FormInfo form = (FormInfo) fReq.getUserInfo();
					LogUtility.debug(TAG,(form.toString()));
					LinkedMultiValueMap<String, Object> linkedValueMap = form.toLinkedValueMap();
					HttpEntity<?> requestEntity = new HttpEntity<Object>(linkedValueMap, requestHeaders);
					
					// The true flag includes the default message converters, which are needed to
					// write the multipart map.
					RestTemplate template = new RestTemplate(true);
					SimpleClientHttpRequestFactory simpleClientHttpRequestFactory = new SimpleClientHttpRequestFactory();
					// Streams the request body instead of buffering it all in memory first, which
					// matters for large file parts.
					simpleClientHttpRequestFactory.setBufferRequestBody(false);
					template.setRequestFactory(simpleClientHttpRequestFactory);
					// A fresh list holds one interceptor that only logs the URL and then forwards
					// the request unchanged.
					template.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
					template.getInterceptors().add(new ClientHttpRequestInterceptor() {

						@Override
						public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

							LogUtility.debug(TAG, "Posting Request to " + url);
							return execution.execute(request, body);
						}
					});

					// extract any parameters that we need for authentication
					Map<String, String> map = new HashMap<String, String>();
					// This map is hashed for the signature and also becomes the query string;
					// session_key and api_key are included in the hash, but toQueryString leaves
					// them out of the URL.
					map.put("timestamp", fReq.getServerTimestamp());
					map.put("session_key", form.getSessionKey());
					map.put("api_key", form.getApiKey());
					map.put(API_VERSION_KEY, fReq.getApiVersion());
					map.put(APP_VERSION_KEY, fReq.getAppVersion());
					map.put(PLATFORM_KEY, fReq.getPlatform());
					map.put(FLAVOR_KEY, fReq.getFlavor());
					String hashPrefix = RenvetoUtils.getHashPrefix(params[0], map);

					// The signing key comes from "sharedSecret::apiSharedSecret" plus the server
					// timestamp parsed as epoch milliseconds; a non-numeric timestamp throws
					// NumberFormatException, which ends in the "999" response.
					String combinedKey = fReq.getSharedSecret() + "::" + fReq.getApiSharedSecret();
					String signatureKey = SecureKeyManager.getInstance().getEncryptionKey(environment, combinedKey, new Date(Long.parseLong(fReq.getServerTimestamp())));
					// Only the hash prefix is signed, not the uploaded parts; signature is added
					// after that prefix is computed, so it appears in the query string but not in
					// its own hash.
					map.put("signature", RenvetoUtils.md5(signatureKey, hashPrefix.getBytes()));
					String queryParams = toQueryString(map);

					ResponseEntity<? extends BaseResponse> responseEntity = template.postForEntity(getHost() + params[0] + "?" + queryParams, requestEntity, fExpectedClass);
					// User and device info are copied onto the response so the handler can match
					// the result to its request.
					response = new Response(responseEntity.getBody());
					if (fReq.getUserInfo() != null)
						response.setUserInfo(fReq.getUserInfo());
					if (fReq.getDeviceInfo() != null)
						response.setDeviceInfo(fReq.getDeviceInfo());
				} catch (Exception e) {
					// Any failure leaves response null, which onPostExecute turns into the "999"
					// response.
					e.printStackTrace();
				}
				return response;
			}

			@Override
			protected void onPostExecute(Response response) {

				// onPostExecute runs on the main thread; with no handler nothing is delivered and
				// no upgrade intent is sent.
				if (null != fHandler) {
					
					//if an exception occurs set status so that it can be captured in onResponseComplete
					if(null==response){
						response = new Response(new BaseResponse("999", "Communication Failure/ An Error occured"));
						}
					
					// The upgrade intent is sent before the handler runs, so receivers are
					// notified before the caller sees the result.
					if (null != response && null != response.getBody() && response.getBody().getUpgrade() > 0) {
						// broadcast an upgrade intent
						Intent upgradeIntent = new Intent(UPGRADE_INTENT);
						upgradeIntent.putExtra(UPGRADE_STATUS, response.getBody().getUpgrade());
						upgradeIntent.putExtra(UPGRADE_VERSION, response.getBody().getVersion());
						LocalBroadcastManager.getInstance(context).sendBroadcast(upgradeIntent);
					}
					fHandler.onResponseComplete(response);
				}
			}
		}.execute(url);
		// The result is only delivered through the handler, so the caller always gets null here.
		return null;
	}
	
	/**
	 * Joins entries as key=value with "&", skipping session_key and api_key; values are appended
	 * as is, and order follows HashMap iteration, so {timestamp=1000, api_key=k, platform=android}
	 * yields, for example, "timestamp=1000&platform=android".
	 */
	protected static final String toQueryString(final Map<String, String> map) {
		StringBuilder sb = new StringBuilder();
		
		Set<String> skipProps = new HashSet<String>(Arrays.asList("session_key","api_key"));
		
		for (String prop : map.keySet()) {
			if(!skipProps.contains(prop)){
				if (sb.length() > 0)
					sb.append("&");
				sb.append(prop).append("=").append(map.get(prop));
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * 
	 * Utility method to post JSON object using the HTTP POST method
	 * 
	 * @param _url the url to which send the request
	 * @param req the renveto Request object
	 * @param handler the callback handler
	 * @param expectedClass the class type the API expects to be serialized into
	 * 
	 * @return NULL always as this uses AsyncTask and the result is async'ed using the handler
	 */
	protected <T extends BaseResponse> Response sendJsonRequest(String _url, final Request req, final RenvetoResponseHandler handler, final Class<T> expectedClass) {
		final String url = _url;
		new AsyncTask<String, Integer, Response>() {
			@Override
			protected Response doInBackground(String... params) {
				// The Response is created up front, so a failure leaves it with a null body rather
				// than making it null; onPostExecute checks for that null body.
				Response response = new Response();
				try {
					RestTemplate template = new RestTemplate(true);
					template.setRequestFactory(new SimpleClientHttpRequestFactory());
					template.setInterceptors(new ArrayList<ClientHttpRequestInterceptor>());
					template.getInterceptors().add(new ClientHttpRequestInterceptor() {

						@Override
						public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {

							LogUtility.debug(TAG, "Posting Request to " + url);

							LogUtility.debug(TAG, new String(body));
							return execution.execute(request, body);
						}
					});
					// Jackson is added after the default converters to write the request object as
					// JSON and read the expected class.
					MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
					template.getMessageConverters().add(converter);

					// extract any parameters that we need for authentication
					Map<String, String> authParams = new HashMap<String, String>();
					
					authParams.put("timestamp", req.getServerTimestamp());
					authParams.put(API_VERSION_KEY, req.getApiVersion());
					String versionParams = API_VERSION_KEY + "=" + req.getApiVersion();
					if (req.getAppVersion() != null) {
						versionParams += "&" + APP_VERSION_KEY + "=" + req.getAppVersion();
						authParams.put(APP_VERSION_KEY, req.getAppVersion());		
					}
					versionParams += "&" + PLATFORM_KEY + "=" + req.getPlatform();
					authParams.put(PLATFORM_KEY, req.getPlatform());
					if (req.getFlavor() != null)
					{
						versionParams += "&" + FLAVOR_KEY + "=" + req.getFlavor();
						authParams.put(FLAVOR_KEY, req.getFlavor());
					}
					LogUtility.debug(TAG, "Making Request to " + url);
					ObjectMapper mapper = new ObjectMapper();
					// Defaults to no bytes, so if serialization fails the signature covers the
					// hash prefix alone.
					byte[] contentToHash = new byte[0];
					try {

						contentToHash = mapper.writeValueAsBytes(req.getUserInfo() == null ? req.getDeviceInfo() : req.getUserInfo());
					} catch (JsonProcessingException e1) {
						e1.printStackTrace();
					}

					// no signature for the registration, login and key request APIs
					String signature = "";
					// Paths ending in these five suffixes are sent without a signature, so
					// signature stays empty.
					if (!params[0].endsWith("/register") && !params[0].endsWith("/login") && !params[0].endsWith("/request_api_key") && !params[0].endsWith("/forgot") && !params[0].endsWith("/get_username")) {

						String hashPrefix = RenvetoUtils.getHashPrefix(params[0], authParams);
						String combinedKey = req.getSharedSecret() + "::" + req.getApiSharedSecret();
						String signatureKey = SecureKeyManager.getInstance().getEncryptionKey(environment, combinedKey, new Date(Long.parseLong(req.getServerTimestamp())));
						// The MD5 covers the hash prefix text followed by the JSON payload text.
						signature = RenvetoUtils.md5(signatureKey, (new String(hashPrefix) + new String(contentToHash)).getBytes());
					}

					LogUtility.debug(TAG, "versionParams: " + versionParams);
					BaseResponse responseObj = null;
					// An empty signature sends only the version parameters; otherwise signature
					// and timestamp come before them in the query.
					if (signature == null || "".equals(signature.trim())) {
						responseObj = template.postForObject(getHost() + params[0] + "?" + versionParams, req.getUserInfo() == null ? req.getDeviceInfo() : req.getUserInfo(), expectedClass);
					} else {
						responseObj = template.postForObject(getHost() + params[0] + "?signature=" + signature + "&timestamp=" + req.getServerTimestamp() + "&" + versionParams, req.getUserInfo() == null ? req.getDeviceInfo() : req.getUserInfo(), expectedClass);
					}
					LogUtility.debug(TAG, responseObj.toString());

					response.setBody(responseObj);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Device and user info are copied even when the call failed, so the failure branch
				// below can restore the user info.
				if (null != req) {
					if (req.getDeviceInfo() != null) {
						response.setDeviceInfo(req.getDeviceInfo());
					}
					if (req.getUserInfo() != null) {
						response.setUserInfo(req.getUserInfo());
					}
				}
				return response;
			}

			@Override
			protected void onPostExecute(Response response) {

				if (null != handler) {
					if (null == response || null == response.getBody()) {
						
						//handle exception
						UserRequest originalUserRequest = response.getUserInfo();
						response = new Response(new BaseResponse("999", "Communication Failure/ An Error occured"));
						response.setUserInfo(originalUserRequest);
					}else
					{
						if(response.getBody().getUpgrade()>0){
							Intent upgradeIntent = new Intent(UPGRADE_INTENT);
							upgradeIntent.putExtra(UPGRADE_STATUS, response.getBody().getUpgrade());
							upgradeIntent.putExtra(UPGRADE_VERSION, response.getBody().getVersion());
							LocalBroadcastManager.getInstance(BaseAPI.this.context).sendBroadcast(upgradeIntent);
						}
					}
					
					
					handler.onResponseComplete(response);
				}
			}
		}.execute(url);
		return null;
	}

}
