/*
 * Drives SelvaNoEsMainActivity under Robolectric through its WebView, the SelvaNoAndroid bridge
 * and activity results. A static URL handler sends every https request to a local HttpServer, and
 * serveUploads sets that server's port, so the upload path runs for real. The Gallery provider
 * fakes the media store. Upload tests chain start, choose (tap a dialog button), receiveResult,
 * then awaitUpload, which polls until the page is given the server's answer.
 */
package cn.selvano.es360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.selvano.es360.Constants;
import cn.selvano.es360.R;
import cn.selvano.es360.SelvaNoEsApplication;
import cn.selvano.es360.net.js.JSCommon;
import cn.selvano.es360.widget.CircleProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SelvaNoEsMainActivityTest {

	private static final String INDEX = Constants.URL_INDEX;

	private ActivityController<SelvaNoEsMainActivity> controller;
	private SelvaNoEsMainActivity activity;
	private WebView webView;
	private HttpServer server;
	/**
	 * The path and body of the last request the local server got. It is written on the server's
	 * thread and read after awaitUpload.
	 */
	private String received;
	/**
	 * Static because the handler installed in the static block reads it; serveUploads sets it to
	 * the bound port.
	 */
	private static int port;

	static {
		// the app's https addresses answer from the test's server on 127.0.0.1
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				// Keeps only path and query (getFile), so the original host is dropped and the
				// request reaches the local server.
				return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
			}
		});
	}

	/**
	 * setup runs create, start and resume. A null intent starts the activity with Robolectric's
	 * default intent.
	 */
	private void start(Intent intent) {
		controller = Robolectric.buildActivity(SelvaNoEsMainActivity.class, intent).setup();
		activity = controller.get();
		webView = ((PullToRefreshWebView) activity.findViewById(R.id.taoyies_content_view)).getRefreshableView();
	}

	private ShadowWebView web() {
		return shadowOf(webView);
	}

	private JSCommon bridge() {
		return (JSCommon) web().getJavascriptInterface("SelvaNoAndroid");
	}

	/**
	 * Runs what is queued on the main looper, where JSCommon posts the bridge calls.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void startLoadsIndexAndProgressFollowsThePage() {
		start(null);
		assertEquals(INDEX, web().getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(CookieManager.getInstance().getCookie(INDEX).contains("yitao_selvano"));
		CircleProgressBar bar = (CircleProgressBar) activity.findViewById(R.id.taoyies_progress_bar);
		// The clients are called directly, because the shadow WebView never loads pages itself.
		web().getWebViewClient().onPageStarted(webView, INDEX, null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		web().getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(40, bar.getProgress());
		web().getWebViewClient().onPageFinished(webView, INDEX);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsTheShowingPage() {
		start(null);
		PullToRefreshWebView content = (PullToRefreshWebView) activity.findViewById(R.id.taoyies_content_view);
		// A page other than the index is put in history and reported loaded, so the reload has a
		// distinct address to prove.
		web().pushEntryToHistory(INDEX + "page");
		web().performSuccessfulPageLoadClientCallbacks();
		// the pull gesture as the frame delivers it while the page (size 0 here) holds the touch
		int[][] gesture = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
				{ MotionEvent.ACTION_MOVE, 110 }, { MotionEvent.ACTION_MOVE, 1500 }, { MotionEvent.ACTION_UP, 1500 } };
		for (int i = 0; i < gesture.length; i++) {
			MotionEvent event = MotionEvent.obtain(0, 0, gesture[i][0], 10, gesture[i][1], 0);
			// The first two events go through interception, which decides to take the drag; the
			// rest go to onTouchEvent, as the frame routes them once intercepted. The drag moves
			// from y 10 to 1500.
			if (i < 2) {
				content.onInterceptTouchEvent(event);
			} else {
				content.onTouchEvent(event);
			}
		}
		assertTrue(content.isRefreshing());
		// One second of looper time lets the refresh's posted work run and the refresh complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(INDEX + "page", web().getLastLoadedUrl());
		assertFalse(content.isRefreshing());
	}

	@Test
	public void urlExtraLoadsOnlyAppUrlsAndNotifyIdCancels() {
		NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 5 matches the NotifyId extra below, which should cancel it.
		nm.notify(5, new Notification());
		start(new Intent().putExtra("URL", "http://evil.example/").putExtra("NotifyId", 5));
		assertEquals(INDEX, web().getLastLoadedUrl());
		assertEquals(0, shadowOf(nm).size());
		// ftp and plain http on the app's domain are refused too; only the https address under it
		// loads.
		controller.newIntent(new Intent().putExtra("URL", "ftp://d.webapp.example/x"));
		assertEquals(INDEX, web().getLastLoadedUrl());
		controller.newIntent(new Intent().putExtra("URL", "http://d.webapp.example/x"));
		assertEquals(INDEX, web().getLastLoadedUrl());
		controller.newIntent(new Intent().putExtra("URL", "https://m.d.webapp.example/x"));
		assertEquals("https://m.d.webapp.example/x", web().getLastLoadedUrl());
	}

	@Test
	public void foreignLinksOpenOutside() {
		start(null);
		// false means the WebView loads the address itself; true means the activity handled it,
		// here by starting an outside viewer.
		assertFalse(web().getWebViewClient().shouldOverrideUrlLoading(webView, INDEX + "a"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "http://other.example/b"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://other.example/b", view.getDataString());
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "http://d.webapp.example/a"));
		assertEquals("http://d.webapp.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
		// From here startActivity throws unless some activity resolves the intent. A scheme
		// nothing handles must still be reported as handled and leave the page unchanged.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(web().getWebViewClient().shouldOverrideUrlLoading(webView, "nohandler:b"));
		assertEquals(INDEX, web().getLastLoadedUrl());
	}

	@Test
	public void backTwiceWithinThreeSecondsExits() {
		start(null);
		activity.onBackPressed();
		assertEquals(activity.getText(R.string.toast_app_exit), ShadowToast.getTextOfLatestToast());
		// Three seconds pass, so the second press counts as a first one again and only shows a
		// toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		activity.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(activity.isFinishing());
		// The third press calls System.exit, which would end the test JVM. This security manager
		// turns that exit into a SecurityException, after the activity has already begun
		// finishing.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestLocationToastsUntilAFixArrives() {
		start(null);
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		bridge().requestLocation();
		idle();
		assertEquals(activity.getText(R.string.location_ing), ShadowToast.getTextOfLatestToast());
		// One GPS listener shows the request started updates from the GPS provider.
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		idle();
		assertEquals(activity.getText(R.string.location_got), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		bridge().requestLocation();
		idle();
		// A request still waiting when the screen stops has its updates removed.
		controller.pause().stop();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		controller.destroy();
		start(null); // the screen made anew, as on rotation: only it hears the next fix
		bridge().requestLocation();
		idle();
		// The old, destroyed screen must not add a toast of its own, so one fix gives exactly one
		// more toast.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void startStartsPushWithTheManifestApiKey() {
		start(null);
		// The push stub logs the key it receives; the first such log must hold the manifest's
		// meta-data value.
		assertTrue(ShadowLog.getLogsForTag("PushManager").get(0).msg.contains("placeholder_api_key"));
	}

	@Test
	public void pageLoginSetsLoginState() {
		start(null);
		SelvaNoEsApplication app = (SelvaNoEsApplication) activity.getApplication();
		// An empty username does not count as logged in.
		bridge().login("", "x");
		assertFalse(app.isLogin());
		bridge().login("bob", "pw");
		assertTrue(app.isLogin());
		assertEquals("bob", app.getUserSession().username);
		assertEquals("pw", app.getUserSession().pwd);
		// Written after the app started, so getPushBindInfo must read the preferences anew to
		// return c1.
		app.getSharedPreferences(Constants.SP_APP_NAME, Context.MODE_PRIVATE).edit()
				.putString(Constants.KEY_PUSH_SESSION_CHANNELID, "c1").commit();
		assertEquals("c1", app.getPushBindInfo().channelId);
	}

	/**
	 * Serves the upload address on 127.0.0.1, answering with the body's size,
	 * and the device's media store.
	 */
	private void serveUploads() throws Exception {
		// Port 0 lets the system pick a free port, read back below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// The whole body is read so its size is exact. The answer is that size as text: a
			// 1500-byte body answers "1500".
			for (int b; (b = in.read()) != -1;) {
				body.write(b);
			}
			received = exchange.getRequestURI() + "\n" + body.toString("UTF-8");
			byte[] answer = String.valueOf(body.size()).getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		// Registers Gallery under the media authority, so the media content uris the activity
		// resolves reach it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		port = server.getAddress().getPort();
	}

	/** The page asks for a photo and the user picks a source in the dialog; returns its request. */
	private ShadowActivity.IntentForResult choose(int button) {
		// The call is posted to the main looper, so idle must run before the dialog exists.
		bridge().takePhoto("u1", "i1", "avatar");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(button).performClick();
		assertFalse(dialog.isShowing());
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Writes an 8-byte marker then size zero bytes, so the file is size + 8 bytes long.
	 */
	private static File write(File file, int size) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write("JPEGDATA".getBytes());
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/**
	 * Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so the
	 * upload result posted there can load. Returns the last loaded address, which is unchanged if
	 * nothing came.
	 */
	private String awaitUpload() throws Exception {
		String before = web().getLastLoadedUrl();
		for (int i = 0; i < 500 && before.equals(web().getLastLoadedUrl()); i++) {
			Thread.sleep(10);
			idle();
		}
		return web().getLastLoadedUrl();
	}

	@Test
	public void cameraPhotoIsUploadedAndTheAnswerGoesToThePage() throws Exception {
		serveUploads();
		start(null);
		ShadowActivity.IntentForResult capture = choose(R.id.camera);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		assertEquals(700, capture.requestCode);
		// The capture output is the uri Gallery.call hands back, so the activity got the camera's
		// uri through the media provider.
		assertEquals(Gallery.IMAGE, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Written where Gallery recorded the camera's file: 108 bytes, small enough to upload
		// without cropping.
		File photo = write(new File(Gallery.scanned), 100);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		String answer = awaitUpload();
		assertTrue(received.startsWith("/index.php?r=upload/image"));
		for (String part : new String[] { "JPEGDATA", "u1", "i1", "avatar", photo.getName() }) {
			assertTrue(received.contains(part));
		}
		// The page receives the server's answer, the body's byte count. That count is the
		// characters after the first newline of received, since the body is ASCII; for example, a
		// path line then a 400-character body gives 400.
		assertEquals("javascript:getUploadImg(" + (received.length() - received.indexOf('\n') - 1) + ");", answer);
	}

	/** The media store: the gallery's row, and a content uri for the file that Android hands the camera. */
	public static class Gallery extends ContentProvider {
		/**
		 * The single content uri returned for every path.
		 */
		static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");
		/**
		 * The one row query returns, in the projection's column order; tests fill it with a file's
		 * path and size.
		 */
		static Object[] row;
		static String scanned;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Records the file path the activity passes in, so tests can write or delete that
			// file.
			scanned = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, IMAGE);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same single row. MatrixCursor rejects a row whose length
			// differs from the projection.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(row);
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void largePhotosAreCroppedFirstGalleryPicksUploadAndMissingFilesDoNot() throws Exception {
		serveUploads();
		start(null);
		ShadowActivity.IntentForResult capture = choose(R.id.camera);
		File output = new File(Gallery.scanned);
		// With the camera file gone, the result only shows the file-missing toast.
		output.delete();
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
		// 1 MB plus the 8-byte marker is large enough that the activity crops before uploading.
		write(output, 1024 * 1024);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
		ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(600, crop.requestCode);
		// The crop writes back over the camera file itself.
		assertEquals(Uri.fromFile(output), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Still the earlier toast, so the present file raised no new one.
		assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertTrue(awaitUpload().startsWith("javascript:getUploadImg("));
		assertTrue(received.contains(output.getName()));

		File picked = write(new File(activity.getCacheDir(), "picked.jpg"), 10);
		// The gallery pick resolves its content uri to this path and size through Gallery.query.
		Gallery.row = new Object[] { picked.getPath(), String.valueOf(picked.length()) };
		ShadowActivity.IntentForResult pick = choose(R.id.photo);
		assertEquals(701, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Gallery.IMAGE));
		awaitUpload();
		assertTrue(received.contains("picked.jpg"));
		// With the server stopped, uploading the cropped file again fails, Api returns null, and
		// the page is given null.
		server.stop(0);
		shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:getUploadImg(null);", awaitUpload());
	}
}
