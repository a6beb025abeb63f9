/*
 * Holds the name of the app's private preferences file, the keys saved in it for login and
 * push-session values, and the web app's base address. The page and upload endpoints are built
 * from that address.
 */
package cn.selvano.es360;

public class Constants {

	public static final String SP_APP_NAME = "SelvaNoEs";

	public static final String KEY_LOGIN_USERNAME = "key_login_username";
	public static final String KEY_LOGIN_PWD = "key_login_pwd";

	public static final String KEY_PUSH_SESSION_USERID = "key_push_session_userid";
	public static final String KEY_PUSH_SESSION_CHANNELID = "key_push_session_channelid";
	public static final String KEY_PUSH_SESSION_APPID = "key_push_session_appid";
	public static final String KEY_PUSH_SESSION_REQUESTID = "key_push_session_requestid";

	/**
	 * Each URL_* below is built by adding a route to this base, and the main activity uses its
	 * host to decide which links stay in the WebView.
	 */
	public static final String URL_INDEX = "https://d.webapp.example/";

	public static final String URL_PUSH_TOKEN = URL_INDEX + "index.php?r=push/index";
	public static final String URL_PAGE_PUSH_MESSAGE = URL_INDEX + "index.php?r=consult/consultlist";
	public static final String URL_UPLOAD_IMAGE = URL_INDEX + "index.php?r=upload/image";

	public static final String PUSH_TAG_GROUP = "SelvaNoEsAndroid";

}
