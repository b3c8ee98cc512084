/*
 * Implements the user-service contract over HTTP, against endpoint URLs built at class load from
 * AMConfiguration settings. The static block reads the settings, derives the four URLs, sets up
 * one pooled multi-threaded connection manager and one shared HttpClient, and creates the instance
 * that getUserService returns. authenticate first asks WebService for a status code and posts the
 * credentials to the REST login only when that code is none of the known ones; the token it yields
 * is what isTokenValid, getAttributes and logout send as subjectid. HTTP, I/O and JSON errors are
 * printed and reported through return values: false, a user without attributes, or an info_code
 * attribute.
 */
package com.pritebex.accessmanager.sdk.az.impl;

import com.pritebex.accessmanager.sdk.az.PriteBexUserService;
import com.pritebex.accessmanager.sdk.az.model.PriteBexUser;
import com.pritebex.accessmanager.sdk.az.uc.WebService;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserServiceMgr implements PriteBexUserService {
	/**
	 * Created in the static block; every instance shares the static client and settings below.
	 */
	private static PriteBexUserService userService;
	/**
	 * One connection pool serves all requests; its limits and timeouts come from the
	 * configuration, and httpClient is built on it so that concurrent calls share connections.
	 */
	private static MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = null;
	private static HttpClient httpClient = null;
	public static Logger logger = Logger.getLogger(UserServiceMgr.class);

	public static final String protocol; // 协议
	public static final String host; // IP
	public static final String port; // 端口
	public static final String auth_type; // 验证类型
	public static final String user_attribute; // 用户属性
	
	public static final  String basic_url;
	private static int iDefaultMaxConnectionsPerHost;
	private static int iMaxTotalConnections;
	private static int iSoTimeout;
	private static int iConnectionTimeout;

	public static final String AUTH_URL;
	public static final String IS_TOKEN_VALID_URL;
	public static final String GET_USER_ATTRIBUTES_URL;
	public static final String LOGOUT_URL;
	static {
		// Reading AMConfiguration.configuration first runs that class's static loading; a setting
		// missing from the XML shows up here as null, e.g. the text "null" inside basic_url.
		protocol = AMConfiguration.configuration
				.getAMserverConfiguration().getProtocol();
		host = AMConfiguration.configuration
				.getAMserverConfiguration().getHost();
		port = AMConfiguration.configuration
				.getAMserverConfiguration().getPort();
		auth_type = AMConfiguration.configuration
				.getAMserverConfiguration().getAuthType();
		user_attribute = AMConfiguration.configuration
				.getAMserverConfiguration().getUserAttribute();
		basic_url = protocol
				+ "://"
				+ host
				+ ":"
				+ port
				+ "/"
				+ AMConfiguration.configuration
						.getAMserverConfiguration().getBasicUrl();
		// Parsed once at class load: a missing or non-numeric value throws NumberFormatException,
		// and this class then fails to initialise.
		iDefaultMaxConnectionsPerHost = Integer
				.parseInt(AMConfiguration.configuration
						.getAMserverConfiguration()
						.getDefaultMaxConnectionsPerHost());
		iMaxTotalConnections = Integer.parseInt(AMConfiguration.configuration
				.getAMserverConfiguration().getMaxTotalConnections());
		iSoTimeout = Integer.parseInt(AMConfiguration.configuration
				.getAMserverConfiguration().getSoTimeout());
		iConnectionTimeout = Integer.parseInt(AMConfiguration.configuration
				.getAMserverConfiguration().getConnectionTimeout());

		AUTH_URL = basic_url + "/restapi/json/authenticate";
		 IS_TOKEN_VALID_URL = basic_url+ "/restapi/json/isTokenValid";
		 GET_USER_ATTRIBUTES_URL = basic_url + "/restapi/json/attributes";
		 LOGOUT_URL = basic_url + "/restapi/json/logout";
		
		userService = new UserServiceMgr();
		multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
		// Per-host and total connection caps, plus read and connect timeouts in milliseconds, are
		// applied to the pool before the client is created.
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setDefaultMaxConnectionsPerHost(iDefaultMaxConnectionsPerHost);
		params.setMaxTotalConnections(iMaxTotalConnections);
		params.setSoTimeout(iSoTimeout);
		params.setConnectionTimeout(iConnectionTimeout);
		multiThreadedHttpConnectionManager.setParams(params);
		// Protocol.registerProtocol is global, so every HttpClient in the JVM resolving https uses
		// this factory and the configured port as its default. A non-numeric port is printed, and
		// the registration is skipped.
		if ("https".equalsIgnoreCase(protocol)) {
			try {
				Protocol https = new Protocol("https",
						(ProtocolSocketFactory) new SSLProtocolSocketFactory(),
						Integer.parseInt(port));
				Protocol.registerProtocol("https", https);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
		httpClient = new HttpClient(multiThreadedHttpConnectionManager);
	}

	public static PriteBexUserService getUserService() {
		return userService;
	}

	/**
	 * 用户登录认证
	 */
	public PriteBexUser authenticate(String userName, String password) {
		
		long startMilisetvalue =System.currentTimeMillis();

		HttpClient httpClient = UserServiceMgr.httpClient;
		PriteBexUser bbcuser  = new PriteBexUser();
		logger.debug("********============Connect Esb Start============");
		// A new WebService is made per call; a null infoCode from its map matches no branch below,
		// so the REST login runs.
		WebService webService=new WebService();
		
		Map<String,String>  map =webService.getXmlResult(userName, password);
		
		logger.debug("********============Connect Esb End============");
		String infoCode = map.get("infoCode");
		String infoMessage = map.get("infoMessage");

		// Each recognised code goes into info_code and skips the REST login, leaving userID and
		// token unset; info_1002 returns a user with no attributes at all.
		if("info_1001".equals(infoCode)){
			bbcuser.setUserAttr("info_code", "info_1001");
		}else if("info_1002".equals(infoCode)){
			// info_1002：不设置 info_code，直接返回
		}else if("info_1003".equals(infoCode)){
			bbcuser.setUserAttr("info_code", "info_1003");
		}else if("info_1004".equals(infoCode)){
			bbcuser.setUserAttr("info_code", "info_1004");
		}else if("info_1005".equals(infoCode)){
			// The message is appended after '&', e.g. info_1005&2. Any message other than empty,
			// 0, 1 or 2 replaces it with info_1006; a null message gives info_1005&null and
			// matches none of the four, so it too becomes info_1006.
			bbcuser.setUserAttr("info_code", "info_1005" + "&" + infoMessage);
			if(!"".equals(infoMessage)
					&& !"0".equals(infoMessage)
					&& !"1".equals(infoMessage)
					&& !"2".equals(infoMessage)
					){
				bbcuser.setUserAttr("info_code", "info_1006");
			}
		}else{
			// Reached only for an unknown or missing code; username, password and a uri field
			// carrying auth_type are sent as form parameters.
			PostMethod postMethod = new PostMethod(AUTH_URL);
			logger.debug("********============auth_url============" + AUTH_URL);
			postMethod.addParameter("username", userName); // 添加参数
			logger.debug("********============username============" + userName);
			postMethod.addParameter("password", password);
			logger.debug("********============password============******");
			postMethod.addParameter("uri", "realm\\=%2F%26module=" + auth_type);
			logger.debug("********============postMethod.getParameter url============" + postMethod.getParameter("uri"));
			JSONObject response = null;
			try {
				httpClient.executeMethod(postMethod);
				logger.debug("auth response status[" + postMethod.getStatusCode() + "]");
				// On 200 the JSON body's tokenId becomes the SSO token and userName the user ID; a
				// body without tokenId throws JSONException and ends as info_1007.
				if (postMethod.getStatusCode() == HttpStatus.SC_OK) {
					logger.debug("============auth success============");
					response = new JSONObject(new JSONTokener(
							new InputStreamReader(postMethod
									.getResponseBodyAsStream())));
	
					logger.debug("============Output:============");
					logger.debug("Query response: " + response.toString(2));
					logger.debug("tokenId is " + response.get("tokenId") + "\n");
					logger.debug("\n");
					logger.debug("============Output:============");
					bbcuser.setUserID(userName);
					bbcuser.setSsotoken(response.get("tokenId").toString());
					bbcuser.setUserAttr("info_code", "success");
				} else if (postMethod.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					logger.debug("============auth failed============");
					response = new JSONObject(new JSONTokener(
							new InputStreamReader(postMethod
									.getResponseBodyAsStream())));
	
					logger.debug("============authenticate Output:============");
					logger.debug("Query response: " + response.toString(2));
					JSONObject exception = new JSONObject(new JSONTokener(
							response.get("exception").toString()));
					logger.debug("Query exception: " + exception.toString(2));
					
					bbcuser.setUserAttr("info_code", "info_1007");
					logger.debug("============authenticate Output:============");
				}
			} catch (HttpException e1) {
				bbcuser.setUserAttr("info_code", "info_1007");
				e1.printStackTrace();
			} catch (IOException e1) {
				bbcuser.setUserAttr("info_code", "info_1007");
				e1.printStackTrace();
			} catch (JSONException e) {
				bbcuser.setUserAttr("info_code", "info_1007");
				e.printStackTrace();
			} finally {
				// Runs on every path, including exceptions, so the connection returns to the pool;
				// otherwise its per-host cap would in time block new requests.
				postMethod.releaseConnection();
			}
			
			// Elapsed time is logged only when the REST login was attempted.
			long endMilisetvalue =System.currentTimeMillis();
			
			logger.info("bamboocloudamsdk::authenticate time [" + (endMilisetvalue - startMilisetvalue) + "]ms");
		}
		
		return bbcuser;
	}

	/**
	 * 验证令牌是否有效
	 * 
	 * @param ssotoken
	 * @return
	 */
	public boolean isTokenValid(String ssotoken) {
		long startMilisetvalue =System.currentTimeMillis();
		
		// Stays false on a non-200 status, a caught exception, or when no returned attribute
		// matches attr[0].
		boolean isValid = false;

		HttpClient httpClient = UserServiceMgr.httpClient;
		// Validity is checked through the attributes endpoint: the token counts as valid when the
		// server returns the first configured attribute for it.
		PostMethod postMethod = new PostMethod(GET_USER_ATTRIBUTES_URL);
		postMethod.addParameter("subjectid", ssotoken);
		// user_attribute is split on a literal pipe, e.g. uid|mail gives [uid, mail]; only the
		// first name is asked for here.
		String[] attr = user_attribute.split("[|]");
		postMethod.addParameter("attributenames", attr[0]);
		postMethod.addParameter("refresh", "true");

		JSONObject response = null;
		try {
			httpClient.executeMethod(postMethod);
			if (postMethod.getStatusCode() == HttpStatus.SC_OK) {
				logger.debug("============isTokenValid() return http ok============");
				response = new JSONObject(new JSONTokener(
						new InputStreamReader(postMethod
								.getResponseBodyAsStream())));
				logger.debug("============isTokenValid() Output:============");
				logger.debug("Query response: " + response.toString(2));
				// The body must hold an attributes array of objects with name and values keys; a
				// missing key throws JSONException, and the method returns false.
				JSONArray results = response.getJSONArray("attributes");
				for (int i = 0; i < results.length(); i++) {
						postMethod.addParameter("attributenames", attr[0]);
					// Names are compared case-insensitively. The values text loses two characters
					// at each end: text ["jdoe"] of length 8 becomes substring(2, 6), jdoe;
					// Math.max keeps the end from falling below the start.
					if (attr[0].equalsIgnoreCase(results.getJSONObject(i).getString("name"))){
						logger.debug("user_attribute "
								+ attr[0]
								+ "is ["
								+ results.getJSONObject(i).getString("values")
										.toString()
										.substring(
												2,
												Math.max(2, results.getJSONObject(i)
														.getString("values")
														.toString().length() - 2))
										.trim() + "]");
						if(results.getJSONObject(i).getString("values")
										.toString()
										.substring(
												2,
												Math.max(2, results.getJSONObject(i)
														.getString("values")
														.toString().length() - 2))
										.trim() != null)
							isValid = true;
					}
				}
				logger.debug("\n");
				logger.debug("============isTokenValid() Output:============");
			}
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		
		long endMilisetvalue =System.currentTimeMillis();
		
		logger.info("bamboocloudamsdk::isTokenValid time [" + (endMilisetvalue - startMilisetvalue) + "]ms");
		return isValid;
	}

	/**
	 * 验证令牌，并取得用户信息
	 * 
	 * @param ssotoken
	 * @return
	 */
	public PriteBexUser getAttributes(String ssotoken) {
		
		long startMilisetvalue =System.currentTimeMillis();
		
		HttpClient httpClient = UserServiceMgr.httpClient;
		// Attributes are stored under the names as written in user_attribute, not as the server
		// spells them.
		PriteBexUser bbcuser = new PriteBexUser();

		PostMethod postMethod = new PostMethod(GET_USER_ATTRIBUTES_URL);
		postMethod.addParameter("subjectid", ssotoken);
		String[] attr = user_attribute.split("[|]");
		// Each configured name goes out as a repeated attributenames parameter.
		for(int i = 0;i<attr.length;i++){
			postMethod.addParameter("attributenames", attr[i]); // 属性名称
		}
		postMethod.addParameter("refresh", "true");
		JSONObject response = null;
		try {
			httpClient.executeMethod(postMethod);
			if (postMethod.getStatusCode() == HttpStatus.SC_OK) {
				logger.debug("============getAttributes() return http ok============");
				response = new JSONObject(new JSONTokener(
						new InputStreamReader(postMethod
								.getResponseBodyAsStream())));
				logger.debug("============getAttributes() Output:============");
				logger.debug("Query response: " + response.toString(2));
				JSONArray results = response.getJSONArray("attributes");
				// Each returned entry is compared with every configured name, ignoring case; a
				// name matched by more than one entry keeps the last value. If an error interrupts
				// the loop, the attributes stored before it stay in the returned user.
				for (int i = 0; i < results.length(); i++) {
				for(int j = 0;j<attr.length;j++){					
						postMethod.addParameter("attributenames", attr[j]); // 属性名称
					if (attr[j].equalsIgnoreCase(results.getJSONObject(i).getString("name"))){
						logger.debug("user_attribute "
								+ attr[j]
								+ "is ["
								+ results.getJSONObject(i).getString("values")
										.toString()
										.substring(
												2,
												Math.max(2, results.getJSONObject(i)
														.getString("values")
														.toString().length() - 2))
										.trim() + "]");
						// Stores the values text with two characters cut from each end and
						// trimmed, as in isTokenValid, e.g. ["a@b"] becomes a@b.
						bbcuser.setUserAttr(attr[j], results.getJSONObject(i).getString("values")
								.toString()
								.substring(
										2,
										Math.max(2, results.getJSONObject(i)
												.getString("values")
												.toString().length() - 2))
								.trim());
					}
				  }
				}
				logger.debug("\n");
				logger.debug("============getAttributes() Output:============");
			}
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		
		long endMilisetvalue =System.currentTimeMillis();
		
		logger.info("bamboocloudamsdk::getAttributes time [" + (endMilisetvalue - startMilisetvalue) + "]ms");
		return bbcuser;
	}

	/**
	 * logout
	 * 
	 * @param ssotoken
	 */
	public void logout(String ssotoken) {
		long startMilisetvalue =System.currentTimeMillis();
		
		HttpClient httpClient = UserServiceMgr.httpClient;
		PostMethod postMethod = new PostMethod(LOGOUT_URL);
		// The outcome is only logged, so callers cannot tell whether the server ended the session.
		postMethod.addParameter("subjectid", ssotoken);
		try {
			httpClient.executeMethod(postMethod);
			if (postMethod.getStatusCode() == HttpStatus.SC_OK) {
				logger.debug("============Logout Success============");
			}
		} catch (HttpException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			// Release and timing sit in finally, so the elapsed time is logged even when the
			// request throws.
			postMethod.releaseConnection();
			
			long endMilisetvalue =System.currentTimeMillis();
			
			logger.info("bamboocloudamsdk::logout time [" + (endMilisetvalue - startMilisetvalue) + "]ms");
		}
	}
}
