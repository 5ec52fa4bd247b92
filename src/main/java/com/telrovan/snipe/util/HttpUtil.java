/*
 * Sends every request to a REST service through one shared asynchronous HTTP client. The calls
 * cover a client-credentials token, registration and login, promos, coupons, user details, the
 * wishlist, the ignored list, locations and redemptions. Most calls start from getInitialParams,
 * which adds device and client fields, can add the stored token, and puts the Authorization header
 * back on the shared client. The client, its headers, the token and the cookie store are all
 * static, so each call's setup carries over to later calls. accessToken stores nothing itself: the
 * caller must pass the token from its handler to setAccessToken.
 */
package com.telrovan.snipe.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;

public class HttpUtil {

	// -- Enums
	public enum HostMode {
		PROD, DEV
	}

	/**
	 * A single client serves every request, so any header, cookie store or socket factory set on
	 * it applies to all later calls from any caller.
	 */
	private static final AsyncHttpClient CLIENT = new AsyncHttpClient();
	private static final String TAG = HttpUtil.class.getSimpleName();

	private final static String HEADER_AUTHORIZATION_KEY = "Authorization";
	private final static String HEADER_AUTHORIZATION_BEARER = "Bearer ";
	/**
	 * Until setAccessToken runs this holds only the prefix, so requests made before then send that
	 * prefix without a token.
	 */
	private static String HEADER_AUTHORIZATION_VALUE = HEADER_AUTHORIZATION_BEARER;

	private final static String LOGIN_GRANT_TYPE = "client_credentials";

	private final static String PARAM_GRANT_TYPE = "grant_type";
	private final static String PARAM_DEVICE_VALUE = "android-mobile";
	private final static String PARAM_DEVICE_KEY = "device";
	public final static String PARAM_ACCESS_TOKEN = "access_token";
	private final static String PARAM_CLIENT_ID = "client_id";
	private final static String PARAM_CLIENT_SECRET = "client_secret";
	private final static String PARAM_EMAIL = "email";
	private final static String PARAM_PASSWORD = "password";
	public final static String PARAM_PASSWORD_CONFIRM = "password_confirmation";
	private final static String PARAM_FIRST_NAME = "first_name";
	private final static String PARAM_LAST_NAME = "last_name";
	private final static String PARAM_PHONE = "phone";
	private final static String PARAM_LOCATION = "location";
	private final static String PARAM_BDAY = "birthday";
	private final static String PARAM_GENDER = "gender";
	private final static String PARAM_FB_TOKEN = "fb_token";
	private final static String PARAM_FB_ID = "facebook_id";
	private final static String PARAM_CATEGORIES = "categories";
	private final static String PARAM_LATITUDE = "latitude";
	private final static String PARAM_LONGITUDE = "longitude";
	private final static String PARAM_RADIUS = "radius";
	private final static String PARAM_COUPON = "coupon";
	private final static String PARAM_PROMO_ID = "promo_id";
	private final static String PARAM_LOCATION_ID = "location_id";
	private final static String PARAM_SHORT_CODE = "short_code";
	private final static String PARAM_NAME = "name";

	private static final String URL_GET_ACCESS_TOKEN = getBaseUrl()
			+ "/oauth/access_token";
	private static final String URL_REGISTER = getBaseUrl()
			+ "/api/v1/user";
	private static final String URL_LOGIN = getBaseUrl()
			+ "/api/v1/login";
	/**
	 * The trailing slash lets a user id be appended directly, as updateUserDetails and
	 * getUserDetails do.
	 */
	private static final String URL_USER = getBaseUrl()
			+ "/api/v1/user/";
	private static final String URL_GET_PROMOS_BY_LOCATION = getBaseUrl()
			+ "/api/v3/get_promos_by_location";
	private static final String URL_GET_PROMOS_BY_LOCATION_RADIUS = getBaseUrl()
			+ "/api/v3/get_promos_by_location_radius";
	private static final String URL_GET_COUPON = getBaseUrl()
			+ "/api/v1/get_coupon";
	private static final String URL_GET_WISHLIST = getBaseUrl()
			+ "/api/v2/snipe";
	private static final String URL_ADD_WISHLIST = getBaseUrl()
			+ "/api/v1/snipe";
	private static final String URL_DELETE_WISHLIST = getBaseUrl()
			+ "/api/v1/snipe/";
	private static final String URL_GET_IGNORED = getBaseUrl()
			+ "/api/v1/ignore";
	private static final String URL_ADD_IGNORED = getBaseUrl()
			+ "/api/v1/ignore";
	private static final String URL_DELETE_IGNORED = getBaseUrl()
			+ "/api/v1/ignore/";
	private static final String URL_GET_ALL_LOCATIONS = getBaseUrl()
			+ "/api/v2/get_all_locations";
	private static final String URL_REDEEM = getBaseUrl()
			+ "/api/v3/redeem";

	/**
	 * Only setAccessToken changes this, and getInitialParams(true) reads it.
	 */
	private static String accessToken = "";
	/**
	 * Stays null until initializeCookieStore runs.
	 */
	private static PersistentCookieStore mCookieStore;

	private static String getBaseUrl() {
		// The fixed address stays the default; the snipe.api.url setting points runs elsewhere.
		return System.getProperty("snipe.api.url", "https://api.service.example");
	}

	private static String getBaseClientId() {
		return "YOUR_CLIENT_ID";
	}

	private static String getBaseClientSecret() {
		return "YOUR_CLIENT_SECRET";
	}

	/**
	 * Returns a fresh RequestParams with device, client id and client secret, plus access_token
	 * when asked. As a side effect it puts the current Authorization header back on the shared
	 * client, undoing the removal done by accessToken.
	 */
	public static RequestParams getInitialParams(boolean isWithAccessToken) {

		RequestParams params = new RequestParams();
		if (isWithAccessToken) {
			params.put(PARAM_ACCESS_TOKEN, accessToken);
		}
		params.put(PARAM_DEVICE_KEY, PARAM_DEVICE_VALUE);
		params.put(PARAM_CLIENT_ID, getBaseClientId());
		params.put(PARAM_CLIENT_SECRET, getBaseClientSecret());

		CLIENT.addHeader(HEADER_AUTHORIZATION_KEY, HEADER_AUTHORIZATION_VALUE);

		return params;
	}

	/**
	 * Posts a client_credentials grant. The token comes back only through the handler.
	 */
	public static void accessToken(final AsyncHttpResponseHandler handler) {
		Log.v(TAG,"Inside accesstoken");
		// The token request is sent with no Authorization header. The header stays off until
		// setAccessToken, getInitialParams or verifySnipeCode adds it again.
		CLIENT.removeHeader(HEADER_AUTHORIZATION_KEY);

		RequestParams params = new RequestParams();
		params.put(PARAM_GRANT_TYPE, LOGIN_GRANT_TYPE);
		params.put(PARAM_CLIENT_ID, HttpUtil.getBaseClientId());
		params.put(PARAM_CLIENT_SECRET, HttpUtil.getBaseClientSecret());
		params.put(PARAM_DEVICE_KEY, PARAM_DEVICE_VALUE);

		Log.v(HttpUtil.class.getSimpleName(), URL_GET_ACCESS_TOKEN);
		// The socket factory is installed on the shared client, so every later HTTPS call uses it.
		// getSSLSocketFactory returns null if building it threw.
		CLIENT.setSSLSocketFactory(getSSLSocketFactory());
		CLIENT.post(URL_GET_ACCESS_TOKEN, params, handler);
	}

	/**
	 * Sends a password-based registration with the stored access_token.
	 */
	public static void register(String email, String password,
			String password_confirmation, String phone, String first_name,
			String last_name, String location, String birthday, String gender,
			AsyncHttpResponseHandler handler) {

		RequestParams params = getInitialParams(true);
		params.put(PARAM_EMAIL, email);
		params.put(PARAM_PASSWORD, password);
		params.put(PARAM_PASSWORD_CONFIRM, password_confirmation);
		params.put(PARAM_PHONE, phone);
		params.put(PARAM_FIRST_NAME, first_name);
		params.put(PARAM_LAST_NAME, last_name);
		params.put(PARAM_LOCATION, location);
		// A null or empty birthday leaves the field out of the request entirely.
		if (!TextUtils.isEmpty(birthday)) {
			params.put(PARAM_BDAY, birthday);
		}
		params.put(PARAM_GENDER, gender);

		Log.v(HttpUtil.class.getSimpleName(), URL_REGISTER);

		CLIENT.post(URL_REGISTER, params, handler);
	}

	public static void fbRegister(String fbId, String email, String phone,
			String first_name, String last_name, String location,
			String birthday, String gender, AsyncHttpResponseHandler handler) {

		// Unlike register, this always sends birthday, even when empty, and adds facebook_id.
		RequestParams params = getInitialParams(true);
		params.put(PARAM_EMAIL, email);
		params.put(PARAM_PASSWORD, "dummy");
		params.put(PARAM_PASSWORD_CONFIRM, "dummy");
		params.put(PARAM_PHONE, phone);
		params.put(PARAM_FIRST_NAME, first_name);
		params.put(PARAM_LAST_NAME, last_name);
		params.put(PARAM_LOCATION, location);
		params.put(PARAM_BDAY, birthday);
		params.put(PARAM_GENDER, gender);
		params.put(PARAM_FB_ID, fbId);

		Log.v(HttpUtil.class.getSimpleName(), URL_REGISTER);

		CLIENT.post(URL_REGISTER, params, handler);
	}

	public static void login(String email, String password,
			AsyncHttpResponseHandler handler) {
		// Sends no access_token param, but the call still sets the Authorization header to its
		// current value.
		RequestParams params = getInitialParams(false);
		params.put(PARAM_EMAIL, email);
		params.put(PARAM_PASSWORD, password);

		Log.v(HttpUtil.class.getSimpleName(), URL_LOGIN);

		CLIENT.post(URL_LOGIN, params, handler);
	}

	public static void fbLogin(String email, String fbAccessToken,
			AsyncHttpResponseHandler handler) {
		// Posts to the same login URL as login, adding fb_token.
		RequestParams params = getInitialParams(false);
		params.put(PARAM_EMAIL, email);
		params.put(PARAM_PASSWORD, "dummy");
		params.put(PARAM_FB_TOKEN, fbAccessToken);

		Log.v(HttpUtil.class.getSimpleName(), URL_LOGIN);

		CLIENT.post(URL_LOGIN, params, handler);
	}

	public static void getPromos(float lat, float lon, int radius,
			String code, String gender, JSONArray categories,
			AsyncHttpResponseHandler handler) {
		// A null code throws NullPointerException here, before any request is sent.
		Log.d(TAG, "at getPromos radius is " + radius);
		Log.d(TAG, "at getPromos code is " + code.toLowerCase());
		RequestParams params = getInitialParams(true);
		params.put(PARAM_LATITUDE, lat);
		params.put(PARAM_LONGITUDE, lon);
		params.put(PARAM_CATEGORIES, categories);
		params.put(PARAM_GENDER, gender);
		params.put(PARAM_RADIUS, radius);
		params.put(PARAM_COUPON, code.toLowerCase());

		Log.v(HttpUtil.class.getSimpleName(), URL_GET_PROMOS_BY_LOCATION);

		// As a GET, these params go into the query string.
		CLIENT.get(URL_GET_PROMOS_BY_LOCATION, params, handler);
	}

	public static void verifySnipeCode(String code,
			AsyncHttpResponseHandler handler) {
		Log.d(TAG, "at verifySnipeCode code is " + code);
		// Builds its params from scratch, so only name is sent, with no device, client or token
		// fields. Because of that it sets the header itself.
		RequestParams params = new RequestParams();
		params.put(PARAM_NAME, code);
		CLIENT.addHeader(HEADER_AUTHORIZATION_KEY, HEADER_AUTHORIZATION_VALUE);

		CLIENT.get(URL_GET_COUPON, params, handler);
	}

	public static void updateUserDetails(String userId, String email,
			String password, String password_confirmation, String phone,
			String first_name, String last_name, AsyncHttpResponseHandler handler) {
		RequestParams params = getInitialParams(true);
		params.put(PARAM_EMAIL, email);
		params.put(PARAM_PASSWORD, password);
		params.put(PARAM_PASSWORD_CONFIRM, password_confirmation);
		params.put(PARAM_PHONE, phone);
		params.put(PARAM_FIRST_NAME, first_name);
		params.put(PARAM_LAST_NAME, last_name);
		// With userId "7" this PUTs to the base URL plus /api/v1/user/7.
		CLIENT.put(URL_USER + userId, params, handler);
	}

	public static void getUserDetails(String userId,
			AsyncHttpResponseHandler handler) {
		// Sends no params, so the request carries only what is already on the shared client: the
		// Authorization header and any cookies.
		CLIENT.get(URL_USER + userId, handler);
	}

	/**
	 * Wishlist
	 */

	public static void getWishlist(AsyncHttpResponseHandler handler) {
		// Carries no token param, so it relies on the header already set on the client.
		CLIENT.get(URL_GET_WISHLIST, handler);
	}

	public static void addWishlist(String promo_id, String location_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = getInitialParams(true);
		params.put(PARAM_PROMO_ID, promo_id);
		params.put(PARAM_LOCATION_ID, location_id);
		// post returns at once, so this log runs while the request is still in flight.
		CLIENT.post(URL_ADD_WISHLIST, params, handler);

		Log.v(HttpUtil.class.getSimpleName(), URL_ADD_WISHLIST);
	}

	public static void deleteWishlist(String promo_id, String location_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = getInitialParams(true);
		params.put(PARAM_LOCATION_ID, location_id);
		// The promo id goes in the path and location_id in the body. For example, promo_id "42"
		// posts to the base URL plus /api/v1/snipe/42.
		CLIENT.post(URL_DELETE_WISHLIST + promo_id, params, handler);

		Log.v(HttpUtil.class.getSimpleName(), URL_DELETE_WISHLIST + promo_id);
	}

	/**
	 * Ignored
	 */

	public static void getIgnoredList(AsyncHttpResponseHandler handler) {
		// Like getWishlist, this relies on the client's existing header and cookies.
		CLIENT.get(URL_GET_IGNORED, handler);
	}

	public static void addIgnoredList(String promo_id, String location_id,
			AsyncHttpResponseHandler handler) {
		RequestParams params = getInitialParams(true);
		params.put(PARAM_PROMO_ID, promo_id);
		params.put(PARAM_LOCATION_ID, location_id);
		CLIENT.post(URL_ADD_IGNORED, params, handler);

		Log.v(HttpUtil.class.getSimpleName(), URL_ADD_IGNORED);
	}

	/**
	 * Locations
	 */
	public static void getAllLocations(AsyncHttpResponseHandler handler) {
		// Sends no params.
		CLIENT.get(URL_GET_ALL_LOCATIONS, handler);
	}

	/**
	 * Redeem
	 */
	public static void redeemCoupon(String short_code, AsyncHttpResponseHandler handler){
		RequestParams params = getInitialParams(true);
		// Sends the short code along with the usual device, client and token fields.
		params.put(PARAM_SHORT_CODE, short_code);
		CLIENT.post(URL_REDEEM, params, handler);
		
		Log.v(HttpUtil.class.getSimpleName(), URL_REDEEM);
	}
	
	/**
	 * Set and instantiate the cookiestore
	 */
	public static void initializeCookieStore(Context context) {
		// Once set on the shared client, the server's cookies are stored and sent back on every
		// later request.
		mCookieStore = new PersistentCookieStore(context);
		CLIENT.setCookieStore(mCookieStore);
	}

	public static void clearCookieStore() {
		// Calling this before initializeCookieStore throws NullPointerException.
		mCookieStore.clear();
	}

	/******************************************************************
	 * HTTPS
	 ******************************************************************/

	private static MySSLSocketFactory getSSLSocketFactory() {
		MySSLSocketFactory socketFactory = null;

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			// MySSLSocketFactory is an inner class, so it needs an enclosing HttpUtil instance to
			// be created.
			socketFactory = new HttpUtil().new MySSLSocketFactory(trustStore);
			socketFactory.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return socketFactory;
	}

	public class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * SSLContext.getInstance can throw NoSuchAlgorithmException. Because this is a field
		 * initializer, the constructor must declare that exception.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			// The key store passed to super is not what creates sockets here: both createSocket
			// overrides go through sslContext instead.
			super(truststore);

			// default system trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			// Layers TLS over an already connected socket, such as one opened through a proxy.
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			// Returns an unconnected TLS socket that the client connects later.
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Takes the raw token without the prefix and stores it in two places: the header value and the
	 * field that getInitialParams reads.
	 */
	public static void setAccessToken(String accessToken) {
		Log.d(TAG, "ACCESSTOKEN SET");
		// The header goes back on the shared client at once, so every later call carries the new
		// token, whether or not it builds params.
		HEADER_AUTHORIZATION_VALUE  = HEADER_AUTHORIZATION_BEARER + accessToken;
		CLIENT.addHeader(HEADER_AUTHORIZATION_KEY, HEADER_AUTHORIZATION_VALUE);
		// This feeds the access_token param that getInitialParams(true) adds, so the param and the
		// header carry the same token.
		HttpUtil.accessToken = accessToken;
	} 
}
