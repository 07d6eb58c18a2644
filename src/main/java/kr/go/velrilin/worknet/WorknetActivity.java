/*
 * Hosts the app's main web view and routes it: it picks a start page from deep links, menu links
 * or push extras, turns non-web links into outside intents, and feeds camera or gallery picks back
 * to the page's file inputs. onCreate builds the web view and starts an intro screen. onResume
 * loads the page after the permission-check flag is set, then checks the secure plugin's
 * V3Manager. onStop stops that engine and unloads the SDK through MessageHandler. Request codes
 * link the calls: 1414 for storage permission, 1515 for the image chooser, 2000 and 9090 for
 * location, 7200 and 7201 for the listener.
 */
package kr.go.velrilin.worknet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.kakao.auth.Session;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.go.velrilin.worknet.util.FilePathUtil;
import kr.go.velrilin.worknet.util.Logger;
import kr.go.velrilin.worknet.util.manager.ActivityResultListener;
import kr.go.velrilin.worknet.location.LocationCallback;
import kr.go.velrilin.worknet.plugin.SecurityChecker;
import kr.go.velrilin.worknet.plugin.WorknetPluginManager;
import kr.go.velrilin.worknet.plugin.WorknetSecurePlugin;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class WorknetActivity extends BaseWorknetActivity {

	/**
	 * String form of the shared external storage root, taken once when the class loads.
	 */
	public static final String externalRoot = Environment.getExternalStorageDirectory() + "";
	/**
	 * Static pointer to the latest created activity, set at the end of onCreate.
	 */
	static WorknetActivity instance = null;

	public String[] rootPaths = { externalRoot + "/system/bin/su", externalRoot + "/system/xbin/su",
			externalRoot + "/system/app/SuperUser.apk", externalRoot + "/data/data/com.noshufou.android.su" };

	WebView webView;
	private final MessageHandler handler = new MessageHandler(this);


	/**
	 * Callback of the single-Uri legacy chooser (openFileChooser), answered in the pre-Lollipop
	 * branch of onActivityResult.
	 */
	private ValueCallback<Uri> filePathCallback;
	/**
	 * Callback of the Lollipop+ chooser (onShowFileChooser); it takes an array, though this class
	 * fills only one slot.
	 */
	private ValueCallback<Uri[]> filePathCallbacks;

	/**
	 * A "file:" path to the last temp photo file; resolveResultUri falls back to it when the
	 * chooser returns no data string.
	 */
	private String cameraPhotoPath;
	/**
	 * Static, so it outlives this activity; it is only ever set to true, and once true
	 * loadStartPage ignores every later deep-link path.
	 */
	private static boolean kakaoHandled;

	public ActivityResultListener activityResultListener;
	public LocationCallback locationCallback;
	private WorknetApplication application;

	/**
	 * Gate for setStatusBarColor: onMessage clears it after a normal page finishes, and onResume
	 * sets it again.
	 */
	boolean statusBarEnabled = true;
	private Toast exitToast;

	/**
	 * Time of the last back press that showed the exit toast, in milliseconds; 0 at start, so the
	 * first press always shows it.
	 */
	long lastBackPressTime;

	/**
	 * Static so the static MessageHandler can reach it; onCreate builds a new one each time.
	 */
	private static ProgressDialog unloadDialog;
	/**
	 * Last result of the back-press script, with its quotes removed.
	 */
	private static String popupState = "N";


	// 0: engine unloading, 1: engine unloaded, 2: engine not loaded
	private static class MessageHandler extends Handler {
		/**
		 * Activity to toast on and finish when an unload message arrives.
		 */
		Activity activity;
		MessageHandler(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					// Show and dismiss are guarded on isShowing so repeated messages do not stack
					// or fail.
					if(unloadDialog != null && !unloadDialog.isShowing()) unloadDialog.show();
					break;
				case 1:
					if(unloadDialog != null && unloadDialog.isShowing()) unloadDialog.dismiss();
					Toast.makeText(activity, "Engine Unloaded.", Toast.LENGTH_SHORT).show();
					activity.finish();
					break;
				case 2:
					Toast.makeText(activity, "Engine Not loaded.", Toast.LENGTH_SHORT).show();
					activity.finish();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs first, so the token fetch starts while the web view is still being built.
		super.onCreate(savedInstanceState);

		initPushToken();

		// The plugin manager needs this context before init, as plugins may use it while the
		// engine starts.
		WorknetPluginManager.getInstance().setContext(this);

		// init is skipped when the base class already has an appView, so the engine is not built
		// twice.
		if (appView == null) {
			super.init();
		}
		// Must run after init: setupWebView reads appView's engine and view.
		setupWebView();
		createExitToast();
		// Pre-Lollipop cookie sync needs its singleton made before onResume calls startSync on it.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		}

		unloadDialog = new ProgressDialog(this);
		unloadDialog.setTitle("Unloading Engine");
		unloadDialog.setMessage("Wait for Unloading Complete");

		application = (WorknetApplication)getApplicationContext();
		instance = this;

		// The intro screen opens over this activity while the page loads behind it.
		startActivity(new Intent(this, IntroActivity.class));
	}


	@Override
	protected void onResume(){
		Logger
				.debug("WorknetActivity", "onResume");
		super.onResume();

		statusBarEnabled = true;
		WorknetPluginManager pluginManager = WorknetPluginManager.getInstance();
		// Set again, since another activity may have replaced the manager's context while this one
		// was paused.
		pluginManager.setContext(this);
		// This returns false on the first run (and stores the flag), so the first launch goes to
		// the permission screen and a later resume loads the page.
		if (isFirstPermissionCheck()) {
			loadStartPage();
			SecurityChecker.initialize(application);
		} else {
			openPermissionCheckActivity();
		}

		Context context = pluginManager.getContext();
		// Builds the manager on the plugin manager's context, which is this activity after the
		// line above.
		WorknetSecurePlugin.V3Manager v3Manager = new WorknetSecurePlugin.V3Manager(context);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// With no V3 install the dialog can't be cancelled and both buttons end the process; the
		// positive one opens the store first.
		if(!v3Manager.isInstalled()) {
			builder.setMessage(R.string.notification_confirm_V3_install_check);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.notification_confirm_V3_proceed, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					v3Manager.openStore();
					System.exit(0);
				}
			});
			builder.setNegativeButton(R.string.notification_confirm_V3_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					System.exit(0);
				}
			});
			builder.create().show();
		} else {
			// If installed, the engine starts only when not yet active, so a resume does not
			// restart it.
			if(!v3Manager.isEngineActive()) {
				v3Manager.startEngine();
			}
		}
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().startSync();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		WorknetPluginManager pluginManager = WorknetPluginManager.getInstance();
		pluginManager.setContext(this);
		Context context = pluginManager.getContext();

		WorknetSecurePlugin.V3Manager v3Manager = new WorknetSecurePlugin.V3Manager(context);
		// The engine stops every time the activity leaves view and starts again in onResume.
		v3Manager.stopEngine();
		// Gets handler, whose messages 1 and 2 finish this activity after a toast.
		SecurityChecker.unloadSDK(application, handler);
	}





	private void setStatusBarColor(boolean visible, String color) {
		// After a normal page has finished, color changes are ignored until onResume enables them
		// again.
		if(!statusBarEnabled) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Logger.debug("WorknetActivity", "systemUiVisibility : " + getWindow().getDecorView().getSystemUiVisibility());
				// On M+ this replaces every system UI flag: true leaves only the light status bar
				// flag (dark icons), false clears them all.
				if(visible) {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
				}
				else {
					getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
			// Color.parseColor throws IllegalArgumentException on a bad string, so callers pass
			// "#rrggbb" literals.
			getWindow().setStatusBarColor(Color.parseColor(color));
		}
	}

	public void loadStartPage(){
		Intent intent = getIntent();

		// Picks a source in order: the intent's data URI, then menuLinkUrl, then targeturl (or
		// gcmPushUrl when targeturl is empty).
		Uri scheme = intent.getData();
		String paramUrl = "";
		String menuLinkUrl = intent.getStringExtra("menuLinkUrl");
		String targetUrl = intent.getStringExtra("targeturl");
		if(targetUrl == null || targetUrl.length() == 0) targetUrl = intent.getStringExtra("gcmPushUrl");
		if(scheme != null){
			String loadUrl = scheme.toString();

			if(loadUrl.contains("worknet://")) {
				paramUrl = loadUrl.replaceAll("worknet://", "");
				if(paramUrl.length() > 0) {
					if(!paramUrl.substring(0, 1).equals("/")) paramUrl = "/" + paramUrl;
				}
				// The data is cleared so the next onResume does not load the same deep link again.
				intent.setData(Uri.parse(""));
			}
			else if(loadUrl.contains("kakaoYOUR_KAKAO_APP_KEY://")) {
				paramUrl = "/";
				// A URL of 49 characters or fewer keeps "/"; a longer one has its kakaolink prefix
				// removed and the rest becomes the path.
				if(loadUrl.length() > 49) {
					paramUrl = loadUrl.replaceAll("kakaoYOUR_KAKAO_APP_KEY://kakaolink\\?URL\\=", "");
				}
				intent.setData(Uri.parse(""));
			}
		} else if(menuLinkUrl != null && menuLinkUrl.length() > 0) {
			paramUrl = "/" + menuLinkUrl;
			// Consumed extras are blanked so a later onResume falls through to the plain start
			// page or keeps the current page.
			intent.putExtra("menuLinkUrl", "");
		} else if(targetUrl != null && targetUrl.length() > 0) {
			// The mobile host is stripped first with its explicit port, then without it, leaving a
			// path; a URL on any other host is passed through unchanged.
			if(targetUrl.contains("https://m.jobportal.example:443")) targetUrl = targetUrl.replaceAll("https://m.jobportal.example:443", "");
			if(targetUrl.contains("https://m.jobportal.example")) paramUrl = targetUrl.replaceAll("https://m.jobportal.example", "");
			else paramUrl = targetUrl;
			intent.putExtra("targeturl", "");
			intent.putExtra("gcmPushUrl", "");
			// The stripped path is kept in targetUrl, so the non-empty check below still sees a
			// push or target link.
			targetUrl = paramUrl;
		}
		Logger.debug("WorknetActivity", "param url : " + paramUrl);

		if(!kakaoHandled && paramUrl.length() > 0) {
			String url = launchUrl + "?paramUrl=" + paramUrl;
			// A push link while a page is already open loads the host plus path directly;
			// otherwise the local launch page gets paramUrl and the host names as query values.
			if(targetUrl != null && targetUrl.length() > 0 && appView.getUrl() != null && appView.getUrl().length() > 0)
				loadUrl("https://m.jobportal.example" + (paramUrl.startsWith("/") ? "" : "/") + paramUrl);
			else
				loadUrl(url + "&hostname=https://m.jobportal.example&webhostname=http://www.jobportal.example");
		}
		else if(appView.getUrl() == null) {
			Logger.debug("WorknetActivity", "appView.getUrl is null");
			loadUrl(launchUrl + "?hostname=https://m.jobportal.example&webhostname=http://www.jobportal.example");
		}
		else {
			// A page is already open, so the resume keeps it instead of reloading.
			Logger.debug("WorknetActivity", "appView.getUrl is " + appView.getUrl());
		}

	}

	public void setupWebView(){
		webView = (WebView) appView.getEngine().getView();
		// Appends the app marker to the stock user agent rather than replacing it.
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "/MWorknet-android");


		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		webView.getSettings().setAllowFileAccess(true);

		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop+ a secure page may not load http subresources.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		((SystemWebView) appView.getView()).setWebViewClient(new SystemWebViewClient((SystemWebViewEngine)appView.getEngine()) {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps http and https in the web view; any other scheme goes to
				// an outside app.
				if(url.startsWith("http://") || url.startsWith("https://")) return false;

				// Rebuild intent:// URLs as <scheme>:<rest> and hand them to an app
				if(url.startsWith("intent://")) {
					int first = "intent:".length();
					int last = url.indexOf("#Intent;");

					int scheme = url.indexOf("scheme=");
					int end = url.indexOf(";end");

					// With no "#Intent;" marker, everything after "intent:" is kept.
					String subStr = last > -1 ? url.substring(first, last) : url.substring(first);
					String fullStr = subStr;
					if(scheme > -1 && end > -1) {
						String subScheme = url.substring(scheme + "scheme=".length(), end);
						fullStr = subScheme + ":" + subStr;
					}
					Intent intent = null;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullStr));
						view.getContext().startActivity(intent);
						return true;
					} catch (android.content.ActivityNotFoundException e) {
						// With no app to handle it, false lets the web view try the URL itself.
						return false;
					}
				} else {
					Intent intent = null;
					try {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						view.getContext().startActivity(intent);
						return true;
					} catch (android.content.ActivityNotFoundException e) {
						return false;
					}
				}
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WorknetActivity.this);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				// Not cancelable, so the user must press a button; both buttons cancel the load
				// and the negative one also ends the process.
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.notification_error_ssl_proceed, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						handler.cancel();
					}
				});
				builder.setNegativeButton(R.string.notification_error_ssl_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						handler.cancel();
						System.exit(0);
					}
				});
				builder.create().show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
				// Cookies are written to storage after each page so the session outlives the
				// process: CookieSyncManager before Lollipop, CookieManager.flush after.
				if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					CookieSyncManager.getInstance().sync();
				} else {
					CookieManager.getInstance().flush();
				}
			}

		});

		setupChromeClient();
	}

	private void setupChromeClient() {
		((SystemWebView) this.appView.getView()).setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine)appView.getEngine()){
			// Pre-Lollipop hook with no @Override, found by the web view by its signature; it
			// skips the permission check and opens the chooser at once.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
			{
				Log.d(getClass().getName(),"openFileChooser : "+acceptType+"/"+capture);
				filePathCallback = uploadMsg;
				openImageChooser();
			}
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean onShowFileChooser(
					WebView webView, ValueCallback<Uri[]> filePathCallback,
					WebChromeClient.FileChooserParams fileChooserParams)
			{
				// Any earlier pending request is answered with null before it is replaced, so it
				// is not left open.
				if(filePathCallbacks != null) {
					filePathCallbacks.onReceiveValue(null);
				}
				filePathCallbacks = filePathCallback;

				// Either asks for permissions with code 1414, which comes back to
				// onRequestPermissionsResult, or opens the chooser at once.
				checkStoragePermissions(false);
				// true tells the web view this class owns the request and will answer the
				// callback.
				return true;
			}

		});

	}

	private void openImageChooser() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A camera option is added only when a camera app resolves and the temp file can be made;
		// otherwise the chooser offers the gallery picker alone.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			File photoFile = null;
			try {
				photoFile = createImageFile();
				takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
			} catch (IOException ex) {
				Logger.debug("WorknetActivity", "unable to create image " + ex.getMessage());
			}

			if (photoFile != null) {
				// Stored with a "file:" prefix so resolveResultUri can parse it as a URI.
				cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
				// EXTRA_OUTPUT makes the camera write into the temp file, so its result intent may
				// carry no data.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			} else {
				takePictureIntent = null;
			}
		}
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");

		Intent[] intentArray;
		if (takePictureIntent != null) {
			intentArray = new Intent[]{takePictureIntent};
		} else {
			intentArray = new Intent[0];
		}

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
		// The camera intent goes in as an extra first option beside the gallery picker.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		// The result comes back to onActivityResult under code 1515.
		startActivityForResult(chooserIntent, 1515);
	}


	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Gives "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_"; createTempFile adds a unique part
		// and ".jpg".
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES);
		// mkdirs failure is not checked; createTempFile would then throw IOException, which
		// openImageChooser catches.
		if(!storageDir.exists()) {
			storageDir.mkdirs();
		}
		else {
			Logger.debug("WorknetActivity", "dir exist : " + storageDir.getPath());
		}
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}


	private Uri resolveResultUri(Intent intent) {
		Uri result = null;
		// A picked file comes as a data string; an empty one means the camera wrote to
		// cameraPhotoPath.
		if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
			String filePath;
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// On Lollipop+ the content URI is passed on as it is; older versions turn it into
				// a "file:" path through FilePathUtil.
				filePath = intent.getDataString();
			} else {
				filePath = "file:" + FilePathUtil.getPath(this, intent.getData());
			}
			result = Uri.parse(filePath);
		} else if(cameraPhotoPath != null) {
			result = Uri.parse(cameraPhotoPath);
		}
		// null when there is neither a data string nor a photo path.
		return result;
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so the next loadStartPage, called from onResume, reads the
		// new link.
		setIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		switch (requestCode) {
			case 2000:
				if (locationCallback != null)
					locationCallback.onLocationSettingsClosed();
				// falls through
			case 9090:
				if (locationCallback != null)
					locationCallback.onAppSettingsClosed();
				break;
			case 7200:
				if (activityResultListener != null)
					activityResultListener.onActivityResult(requestCode, resultCode, intent);
				break;
			case 7201:
				if (activityResultListener != null)
					activityResultListener.onActivityResult(requestCode, resultCode, intent);
				break;
			default:
				break;
		}

		// The chooser result is read only when the user confirms; the branch matches the callback
		// set for this Android version.
		if (requestCode == 1515 && resultCode == RESULT_OK) {
			Uri[] results = new Uri[1];
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (this.filePathCallbacks == null) {
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}

				// results has one slot, so the page gets one Uri, or a null inside the array if
				// none resolved.
				results[0] = resolveResultUri(intent);
				this.filePathCallbacks.onReceiveValue(results);
				this.filePathCallbacks = null;
			} else {
				if (this.filePathCallback == null) {
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}

				Uri result = resolveResultUri(intent);
				Log.d(getClass().getName(), "openFileChooser : " + result);
				this.filePathCallback.onReceiveValue(result);
				this.filePathCallback = null;
			}

		} else {
			// Cancelled or unrelated results answer pending callbacks with null and clear both, so
			// the page's file input can open again.
			if (filePathCallbacks != null) {
				filePathCallbacks.onReceiveValue(null);
			}

			if (filePathCallback != null) {
				filePathCallback.onReceiveValue(null);
			}

			filePathCallbacks = null;
			filePathCallback = null;
			super.onActivityResult(requestCode, resultCode, intent);
		}

		// Every result is also offered to the Kakao session; when it handles one, kakaoHandled is
		// set for the process.
		if (Session.getCurrentSession()
				.handleActivityResult(requestCode, resultCode, intent)) {
			kakaoHandled = true;
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public Object onMessage(String id, Object data) {
		Logger.debug("WorknetActivity", "id = " + id);
		Logger.debug("WorknetActivity", "data = " + data);


		if(id.equals("onPageFinished")) {
			WebView webView = (WebView)appView.getEngine().getView();
			// Set on each page finish, as the page may load under other settings.
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			// The local launch and notice pages keep their bar; any other finished page gets the
			// blue bar, hides the intro and locks the bar color.
			if(data.toString().contains("file:///android_asset/www/index.html") || data.toString().contains("file:///android_asset/www/notice-popup.html")) {
				
			} else {
				setStatusBarColor(false, "#2b8bdc");
				setIntroVisible(false);
				statusBarEnabled = false;
			}
		} else if(id.equals("onPageStarted")) {
			// Starting the launch page gives a white bar with light icons and shows the intro; the
			// notice page gives a white bar with dark icons and hides the intro.
			if(data.toString().contains("file:///android_asset/www/index.html")) {
				setStatusBarColor(false, "#ffffff");
				setIntroVisible(true);
			} else if(data.toString().contains("file:///android_asset/www/notice-popup.html")) {
				setStatusBarColor(true, "#ffffff");
				introView.setVisibility(View.GONE);
				setIntroVisible(false);
			}
		}
		return super.onMessage(id, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 1414: {
				// After the user answers, the permissions are checked again with true, and the
				// chooser opens only if all three were granted.
				if(checkStoragePermissions(true)) {
					openImageChooser();
				}
				break;
			}
			case 3555: {
				// Location permission results go to the location callback, if one is set.
				if (locationCallback != null)
					locationCallback.onPermissionResult();
				break;
			}
			case 7200:
				// Code 7200 goes to the listener both for permissions and for activity results.
				if (activityResultListener != null)
					activityResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			default:

		}
	}

	/**
	 * One listener at a time; a new one replaces the old, and null turns off forwarding.
	 */
	public void setActivityResultListener(ActivityResultListener listener) {
		this.activityResultListener = listener;
	}

	public void setLocationCallback(LocationCallback callback) {
		this.locationCallback = callback;
	}



	public void initPushToken() {
		SharedPreferences preferences = getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
		// The empty default means a missing token starts a new fetch; a stored token skips it for
		// good.
		String fcmToken = preferences.getString("firebase.push.token", "");
		if (fcmToken.length() <= 0) {
			Logger.debug("WorknetActivity", "token : saved token is null");
			// Bound to this activity, so the listener is dropped if the activity is destroyed
			// first.
			FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener() {

				@Override
				public void onSuccess(Object o) {
					onTokenReceived((InstanceIdResult) o);
				}

				public void onTokenReceived(InstanceIdResult instanceIdResult) {
					String token = instanceIdResult.getToken();
					Logger.debug("WorknetActivity", "new token : " + token);
					try {
						SharedPreferences.Editor editor = getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).edit();
						// The token is saved before registration, so the plugin manager can read
						// it from preferences.
						editor.putString("firebase.push.token", token);
						editor.apply();
						WorknetPluginManager.getInstance().initDeviceRegistration();
						WorknetPluginManager.getInstance().registerDevice("");
					} catch (Exception e) {
						// Any failure in saving or registering is only printed; the token is not
						// fetched again while it stays stored.
						e.printStackTrace();
					}
				}
			});
		} else {
			Logger.debug("WorknetActivity", "saved fcm token : " + fcmToken);
		}
	}

	public boolean checkStoragePermissions(boolean isCallbackState) {
		String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean check = false;
			// check ends true only if all three permissions are granted; the first denied one sets
			// it false and stops the loop.
			for (String permission : permissions) {
				int result = ContextCompat.checkSelfPermission(this, permission);
				if (result == PackageManager.PERMISSION_GRANTED)
					check = true;
				else {
					check = false;
					break;
				}
			}
			// Only this path returns the real result; the other paths start a request or the
			// chooser and return false.
			if(isCallbackState) {
				return check;
			}

			if (!check) {
				requestPermissions(permissions, 1414);
			} else {
				openImageChooser();
			}

		} else {
			// Before M permissions are granted at install, so the chooser opens at once.
			openImageChooser();
		}
		return false;
	}

	public boolean isFirstPermissionCheck() {
		// Returns true once the flag is stored; the first call stores it and returns false.
		if (getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).getBoolean("worknet.permissions.check", false)) {
			return true;
		} else {
			SharedPreferences.Editor editor = getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE).edit();
			editor.putBoolean("worknet.permissions.check", true).apply();
		}
		return false;
	}

	private void openPermissionCheckActivity() {
		Intent intent = new Intent(this, PermissionCheckActivity.class);
		startActivity(intent);
		// Set after startActivity; nothing in this class reads it.
		permissionRedirected = true;
	}

	boolean permissionRedirected = false;

	public void createExitToast() {
		LayoutInflater inflater = getLayoutInflater();
		// Inflated once, so onBackPressed can show and cancel the same toast.
		View toastLayout = inflater.inflate(R.layout.custom_toast,
				findViewById(R.id.custom_toast_container));

		// set a message
		TextView text = toastLayout.findViewById(R.id.text);
		text.setText(R.string.APP_CLOSE_BACK_BUTTON);

		exitToast = new Toast(getApplicationContext());
		exitToast.setDuration(Toast.LENGTH_SHORT);
		exitToast.setView(toastLayout);
	}

	@Override
	public void onBackPressed() {
		// Before KitKat evaluateJavascript does not exist, so back goes straight to
		// handleBackPress.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Closes the topmost open layer on the page; returns 'N' if none was open
			String script = "javascript:function tmpLayerPopYn(){" +
					"var popupYn = 'Y';" +
					"if($('.chatbot-container').css('display') != 'none' && $('.chatbot-container').css('display') != undefined && $('.chatbot-container').prop('class') != 'chatbot-container disabled'){" +
					"$('article.chatbot header button.minimum').click();" +
					"}else if($('#side-manu').prop('class') == 'on'){" +
					"$('.btn-close').click();" +
					"}else if($('#appShareSns').prop('class') == 'layer_area'){" +
					"$('.layer_close').click();" +
					"}else if($('#infoPop').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#subItemOrderChgLayerPopView').css('display') != 'none' && $('#subItemOrderChgLayerPopView').css('display') != undefined){" +
					"$('#subCancel').click();" +
					"}else if($('#itemOrderChgLayerPopView').css('display') != 'none' && $('#itemOrderChgLayerPopView').css('display') != undefined){" +
					"$('#itemOrderChgLayerPopView').find('#cancel').click();" +
					"}else if($('#scrapPushArea').prop('class') == 'layer_area'){" +
					"$('.layer_close').click();" +
					"}else if($('#setIntrstCoLayerArea').css('display') != 'none' && $('#setIntrstCoLayerArea').css('display') != undefined){" +
					"$('.layer_close').click();" +
					"}else if($('#helpJobPushArea').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#transPop').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#sendMailJobConfirmPop').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#sendMailConfirmPop').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#seekApplyInvite').prop('class') == 'layer_area'){" +
					"$('.layer_close').click();" +
					"}else if($('#seekApplyAlready').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#hrdAgreePop').prop('class') == 'layer_area'){" +
					"$('.ptbtn-close').click();" +
					"}else if($('#srchLocation > *').length > 0){" +
					"$('.layer_close').click();" +
					"}else if($('#popupArea2 > *').length > 0){" +
					"$('#rvMapClose').click();" +
					"}else if($('#shareLinkArea').prop('class') == 'layer_area'){" +
					"$('.layer_close').click();" +
					"}else if($('#subPopupArea > *').length > 0){" +
					"$('#subPopupArea').empty();" +
					"}else if($('#popupArea > *').length > 0){" +
					"commPopup.closePop();" +
					"$('body').css({'overflow':'auto', 'position':'relative'});" +
					"}else{" +
					"popupYn = 'N';" +
					"}" +
					"return popupYn;" +
					"}" +
					"tmpLayerPopYn();";
			// The script closes at most one open layer and returns 'Y', or returns 'N' when none
			// was open.
			webView.evaluateJavascript(script, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
					// The result comes back as a JSON string such as "\"N\"", so quotes are
					// removed; "null" means nothing came back.
					popupState = s.replaceAll("\"", "");
					// A closed layer uses up the press; only 'N' or null goes on to history or
					// exit.
					if(popupState.equals("N") || popupState.equals("null")) {
						handleBackPress();
					}
				}
			});
		} else {
			handleBackPress();
		}
	}

	public void handleBackPress(){
		// Web history comes first; the double-press exit applies only on the first page.
		if (!appView.canGoBack()) {
			long now = System.currentTimeMillis();
			// Example: a press at 10000 ms shows the toast; a second at 11500 is not past 12000,
			// so the app exits; a second at 12500 shows the toast again.
			if(now > lastBackPressTime + 2000){
				lastBackPressTime = now;
				exitToast.show();
				return;
			}else{
				exitToast.cancel();
				exitApp();
			}
		}else{
			appView.backHistory();
		}
	}

	public void exitApp(){
		// Finishes this activity and every activity below it in the task.
		finishAffinity();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
