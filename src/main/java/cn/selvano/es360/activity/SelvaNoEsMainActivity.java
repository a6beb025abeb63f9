/*
 * Shows the web app in a pull-to-refresh WebView and connects it to native features. Page scripts
 * call the JSCommon bridge, which calls back into this activity to take or pick a photo or to
 * request a location. Photo results pass through onActivityResult, sometimes through a crop, and
 * then to uploadFile, which hands the server response back to the page as a JavaScript call. Links
 * stay inside the WebView only when isAppUrl accepts them; any other link is sent to an external
 * app. Intents carrying URL and NotifyId extras open a page and clear the matching notification.
 */
package cn.selvano.es360.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.selvano.es360.Constants;
import cn.selvano.es360.R;
import cn.selvano.es360.SelvaNoEsApplication;
import cn.selvano.es360.net.Api;
import cn.selvano.es360.net.js.JSCommon;
import cn.selvano.es360.utils.AppUtils;
import cn.selvano.es360.widget.CircleProgressBar;
import cn.selvano.es360.widget.FileChooseDialog;

import com.baidu.android.pushservice.PushManager;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.File;
import java.util.Date;

@SuppressWarnings("unused")
public class SelvaNoEsMainActivity extends Activity implements BDLocationListener, JSCommon.EventCallback {

	private PullToRefreshWebView mContentView;

	private WebSettings mWebSettings;

	private CookieSyncManager mSyncManager;
	private CookieManager mCookieManager;

	private CircleProgressBar mProgressBar;

	private JSCommon mJSCommon;

	private FileChooseDialog mFileChooseDialog;

	private Handler mHandler;

	/**
	 * This page is loaded at start when the launch intent has no acceptable URL. The session
	 * cookie is also set against this address.
	 */
	private String mIndexUrl = Constants.URL_INDEX;

	/**
	 * True during the 3000 ms window after the first back press. A second press inside that window
	 * ends the process.
	 */
	private boolean mExitPending = false;

	private Toast mToast;

	private NotificationManager mNotificationManager;

	private LocationClient mLocationClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mProgressBar = (CircleProgressBar) findViewById(R.id.taoyies_progress_bar);
		mContentView = (PullToRefreshWebView) findViewById(R.id.taoyies_content_view);

		// The bridge reads the same preferences file as the application class. It reports page
		// events back through this activity's callback methods.
		mJSCommon = new JSCommon(getSharedPreferences(Constants.SP_APP_NAME, Context.MODE_PRIVATE));
		mJSCommon.setEventCallback(this);

		mSyncManager = CookieSyncManager.createInstance(SelvaNoEsMainActivity.this);
		mSyncManager.startSync();
		mCookieManager = CookieManager.getInstance();
		mCookieManager.setAcceptCookie(true);
		// Cookies from earlier runs are wiped before the marker cookie is set, so each launch
		// starts from that one cookie.
		mCookieManager.removeAllCookie();
		mCookieManager
				.setCookie(mIndexUrl, "yitao_selvano=selvano_android; path=/; domain=.webapp.example; Max-Age="
						+ new Date(1094004736).toGMTString());
		// The cookie is pushed to storage before the first page load further down.
		CookieSyncManager.getInstance().sync();

		mWebSettings = mContentView.getRefreshableView().getSettings();
		mWebSettings.setSupportZoom(false);
		mWebSettings.setJavaScriptEnabled(true);
		mContentView.getRefreshableView().setWebViewClient(mWebViewClient);
		mContentView.getRefreshableView().setWebChromeClient(mWebChromeClient);

		// Page scripts reach the bridge under the name SelvaNoAndroid. This only works because
		// JavaScript was enabled just above.
		mContentView.getRefreshableView().addJavascriptInterface(mJSCommon, "SelvaNoAndroid");

		mContentView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {

			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				// A pull reloads the current URL rather than the index page. onPageFinished then
				// ends the refresh animation.
				refreshView.getRefreshableView().loadUrl(refreshView.getRefreshableView().getUrl());
			}
		});

		mHandler = new Handler();

		// The client and its options come from the application's onCreate. This activity only
		// registers for results and starts or stops the client.
		mLocationClient = ((SelvaNoEsApplication) getApplication()).mLocationClient;
		mLocationClient.registerLocationListener(this);

		PushManager.startWork(this, 0, AppUtils.getMetaValue(this, "api_key"));

		if (getIntent().hasExtra("URL") && isAppUrl(getIntent().getStringExtra("URL"))) {
			mContentView.getRefreshableView().loadUrl(getIntent().getStringExtra("URL"));
		} else {
			mContentView.getRefreshableView().loadUrl(mIndexUrl);
		}
		if (getIntent().hasExtra("NotifyId")) {
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}

			// The -1 default is never used here, because hasExtra was checked first.
			mNotificationManager.cancel(getIntent().getIntExtra("NotifyId", -1));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Unlike onCreate, a missing or rejected URL leaves the current page as it is.
		if (intent.hasExtra("URL") && isAppUrl(intent.getStringExtra("URL"))) {
			mContentView.getRefreshableView().loadUrl(intent.getStringExtra("URL"));
		}
		if (intent.hasExtra("NotifyId")) {
			if (mNotificationManager == null) {
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			}

			mNotificationManager.cancel(intent.getIntExtra("NotifyId", -1));
		}
	}

	private boolean isAppUrl(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String appHost = Uri.parse(Constants.URL_INDEX).getHost();
		// A URL with no host, such as mailto: or a relative path, is rejected.
		if (host == null || appHost == null
				|| !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		host = host.toLowerCase();
		appHost = appHost.toLowerCase();
		return host.equals(appHost) || host.endsWith("." + appHost);
	}

	@Override
	protected void onStop() {
		if (mLocationClient != null) {
			mLocationClient.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mLocationClient.unRegisterLocationListener(this);
		super.onDestroy();
	}

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (isAppUrl(url)) {
				return false;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no installed app opens this link
				}
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			mProgressBar.setVisibility(View.GONE);
			// This also stops the pull-to-refresh indicator after a manual refresh. Ordinary loads
			// do not need it.
			mContentView.onRefreshComplete();
		}
	};

	private WebChromeClient mWebChromeClient = new WebChromeClient() {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// The progress value runs from 0 to 100 while a page loads.
			mProgressBar.setProgress(newProgress);
		}
	};

	@Override
	public void onTakePhoto(String user_id, String image_id, String type) {
		// The dialog is created once and reused. The meta is replaced on every call, even while
		// the dialog is showing, so the latest request's user, image and type go with the next
		// upload.
		if (mFileChooseDialog == null) {
			mFileChooseDialog = new FileChooseDialog(this);
			mFileChooseDialog.setOwnerActivity(this);
		}

		if (!mFileChooseDialog.isShowing()) {
			mFileChooseDialog.show();
		}

		mFileChooseDialog.setMeta(new FileChooseDialog.ImageMeta(user_id, image_id, type));
	}

	@Override
	public void onRequestLocation() {
		// Results arrive in onReceiveLocation, which stops the client after the first non-null
		// fix.
		mLocationClient.start();
		Toast.makeText(this, getText(R.string.location_ing), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		if (location != null) {
			Toast.makeText(this, getText(R.string.location_got), Toast.LENGTH_SHORT).show();
			mLocationClient.stop();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 拍照
		if (requestCode == 700 && resultCode == Activity.RESULT_OK) {
			// For camera results the intent data is not used; the file is found through the output
			// URI the dialog holds.
			Uri uri = mFileChooseDialog.getOutput();

			if (uri != null) {
				File file = new File(uri.getPath());

				if (file != null && file.exists()) {
					// images larger than 1 MB are cropped before upload
					if (file.length() > 1024 * 1024) {
						AppUtils.cropImageUri(this, uri, 720, 1280, 600);
					} else {
						uploadFile();
					}
				} else {
					Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// 去图库获取图片路径
		if (requestCode == 701 && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				// The chosen image's path and size are read from the media store. The path
				// replaces the dialog's output so that uploadFile sends that file, but cropping
				// starts from the original content URI.
				String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
				Cursor c = MediaStore.Images.Media.query(this.getContentResolver(), uri, proj);
				if (c != null) {
					try {
						if (c.moveToFirst()) {
							String path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
							mFileChooseDialog.setOutput(Uri.parse(path));
							String size = c.getString(c.getColumnIndex(MediaStore.Images.Media.SIZE));
							// SIZE is read as a string and parsed. The limit is 1,048,576 bytes,
							// so for example a 2,000,000-byte image is cropped and a 500,000-byte
							// image is uploaded directly.
							if (Long.valueOf(size) > 1024 * 1024) {
								AppUtils.cropImageUri(this, uri, 720, 1280, 600);
							} else {
								uploadFile();
							}
						}
					} finally {
						// Closing in finally releases the cursor even if reading a column throws.
						c.close();
					}
				}
			}
		}

		// result of the crop started above
		if (requestCode == 600 && resultCode == Activity.RESULT_OK) {
			uploadFile();
		}
	}

	/**
	 * The upload runs off the main thread, using the path of the dialog's output URI and the meta
	 * captured now. The response text is placed unquoted into the page's getUploadImg call, so it
	 * must be a valid JavaScript expression, such as a JSON object.
	 */
	private void uploadFile() {
		Uri uri = mFileChooseDialog.getOutput();
		final FileChooseDialog.ImageMeta meta = mFileChooseDialog.getMeta();

		if (uri != null) {
			Toast.makeText(this, "开始上传...", Toast.LENGTH_SHORT).show();
			new AsyncTask<String, Integer, String>() {

				@Override
				protected String doInBackground(String... params) {
					return Api.uploadFile(params[0], meta);
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					mContentView.getRefreshableView().loadUrl("javascript:getUploadImg(" + result + ");");
				}
			}.execute(uri.getPath());
		}
	}

	@Override
	public void onBackPressed() {
		// The first press shows the exit toast and sets mExitPending for 3000 ms. A second press
		// inside that window stops cookie syncing, cancels the toast, unregisters location and
		// kills the process. mToast is never null in the else branch, because the first press sets
		// it.
		if (!mExitPending) {
			mToast = Toast.makeText(this, getText(R.string.toast_app_exit), Toast.LENGTH_LONG);
			mToast.show();
			mExitPending = true;

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					mExitPending = false;
				}
			}, 3000);
		} else {
			mSyncManager.stopSync();
			mToast.cancel();
			mLocationClient.unRegisterLocationListener(this);
			finish();
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
}
