/*
 * Application class that keeps a static instance and, on start, sets up the preference cache and
 * the Kakao SDK. It also owns the engine SDK manager, which getSDKManager creates lazily under the
 * application lock, with restore-and-retry on unexpected failures. unloadSDK starts an
 * asynchronous unload and sets unloading; the observer's done callback clears the flag and, on
 * success, the manager, so getSDKManager throws only between those two points. AppCheckHandler
 * receives the SDK's check results and writes them to the log, and KakaoConfigAdapter supplies the
 * Kakao session settings.
 */
package kr.go.velrilin.worknet;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telsarix.enginesdk.OptionElement;
import com.telsarix.enginesdk.SDKManager;
import com.telsarix.enginesdk.SDKVerify;
import com.telsarix.enginesdk.TaskObserver;
import com.telsarix.enginesdk.exception.EngineException;
import com.telsarix.enginesdk.rootcheck.AppCheckInfo;
import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;

import java.io.IOException;

import kr.go.velrilin.worknet.wishcard.util.PreferenceCache;

import org.json.JSONException;

/**
 * 워크넷 application 클래스
 */
public class WorknetApplication extends Application {
	/** 로그 사용 태그 */
	private static final String logTag = "WorknetApplication";

	/** 어플리케이션 instance */
	private static volatile WorknetApplication instance = null;

	/** sdk unloading 작업 중 여부 */
	public static boolean unloading = false;

	/**
	 * 어플리케이션 인스턴스 리턴
	 */
	public static WorknetApplication getInstance(){
		// Throws before onCreate has run or after onTerminate has cleared the instance.
		if( instance == null ){
			throw new IllegalStateException("this application does not inherit kr.go.velrilin.worknet.WorknetApplication");
		}
		return instance;
	}

	/**
	 * 앱 엔진 sdk 관리자
	 */
	private SDKManager sdkManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the SDK init below, because KakaoConfigAdapter's context comes from
		// getInstance.
		instance = this;

		//Preference Cache 초기화. (프리퍼런스 핸들링)
		PreferenceCache.init(this.getApplicationContext());

		KakaoSDK.init(new KakaoConfigAdapter());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		instance = null;
	}

	/**
	 * sdk manager loading이 완료되었는지 여부를 확인하고 된 경우 sdk manager instance 를 리턴.
	 * 로딩되지 않은 경우 초기화하고, 실패 시 복구를 시도한다.
	 */
	public synchronized SDKManager getSDKManager(){
		// unloading is true from a successful unload start until the done callback runs.
		if( unloading ){
			throw new IllegalStateException("MSDK Manager is on unloading");
		}
		// InvalidDataException and UnsatisfiedLinkError are only logged and leave sdkManager null,
		// so null is returned and the next call retries; any other throwable goes through
		// restoreSDK, which may set sdkManager.
		if( sdkManager == null ){
			try {
				sdkManager = this.initSDK();
				Log.d(logTag + ":getMSDKManager", "SDK Initialized.");
			} catch(SDKVerify.InvalidDataException e) {
				Log.e(logTag + ":getMSDKManager", "Application must be reinstalled");
			} catch(UnsatisfiedLinkError e) {
				Log.e(logTag + ":getMSDKManager", "Need to restart or reinstall");
			} catch (Throwable e) {
				e.printStackTrace();
				restoreSDK();
				Log.d(logTag + ":getMSDKManager", "SDK Restored.");
			}
		}
		return sdkManager;
	}

	/**
	 * sdk manager 를 복구 한다. 이 함수는 getSDKManager가 실패할 경우 호출된다.
	 */
	public synchronized void restoreSDK(){
		// A negative result means the restore failed; the method returns without retrying init,
		// leaving sdkManager as it was.
		int result = SDKManager.restoreAll(this);
		if( result < 0 ){
			Log.e(logTag + ":restoreMSDK", "SDK Restore failed. result: " + result);
			return;
		}else{
			Log.d(logTag + ":restoreMSDK", "SDK Restore succeeded. result: " + result);
		}
		try {
			sdkManager = this.initSDK();
		} catch(SDKVerify.InvalidDataException e) {
			Log.e(logTag + ":restoreMSDK", "Application must be reinstalled");
		} catch(UnsatisfiedLinkError e) {
			Log.e(logTag + ":restoreMSDK", "Need to restart or reinstall");
		} catch (Throwable e) {
			e.printStackTrace();
			// Only unexpected failures clear the manager; the two logged errors above leave its
			// previous value.
			sdkManager = null;
		}
	}

	/**
	 * sdk 를 unloading 한다.
	 */
	public void unloadSDK(Handler handler){
		synchronized(this){
			if( sdkManager != null ){
				int ret = sdkManager.unloadAll(new TaskObserver(){
					@Override
					public void done(final int ret) {
						// Locks the application, so this waits until unloadSDK has set unloading.
						synchronized(WorknetApplication.this){
							// A return code of 0 means the unload succeeded, so the manager is
							// dropped and the next getSDKManager re-initializes; in every case the
							// unloading flag is cleared.
							if( ret == 0 ) {
								Log.d(logTag + ":unloadMSDK", "SDK Unload done.");
								sdkManager = null;
							}else{
								Log.e(logTag + ":unloadMSDK", "SDK cannot unload, ret: " + ret);
							}
							unloading = false;
						}
					}
				});
				// 1 means the unload started; any other value is logged, and unloading stays false
				// with the manager kept.
				if( ret != 1 ) {
					Log.e(logTag + ":unloadMSDK", "SDK Unload start failed, ret: " + ret);
				}
				else{
					// Re-entering the lock already held by this thread is allowed, since Java
					// monitors are reentrant.
					synchronized(this){
						unloading = true;
					}
				}
			}else{
				Log.e(logTag + ":unloadMSDK", "SDK not loaded.");
			}
		}
	}

	/**
	 * sdk init
	 * @throws SDKVerify.IntegrityException
	 * @throws SDKVerify.InvalidDataException
	 * @throws EngineException
	 * @throws IOException
	 * @throws InstantiationException
	 * @throws JSONException
	 */
	private SDKManager initSDK()
			throws  SDKVerify.IntegrityException, SDKVerify.InvalidDataException, EngineException, IOException, InstantiationException, JSONException {

		// Check results from the SDK arrive as messages on this handler; the memory check interval
		// of 60 is passed to the builder as is.
		AppCheckHandler handler = new AppCheckHandler(this.getApplicationContext());
		OptionElement.Builder builder = new OptionElement.Builder();
		builder.setHandler(handler);

		builder.setUseErrorReport(true); // error report 사용 설정

		// 메모리 위변조(Memory checking) 검사 옵션
		builder.setUseMemCheck(true).setMemCheckIntervals(60);

		// 옵션 생성
		OptionElement option = builder.build();

		// Engine SDK 초기화
		SDKManager.initialize(this, "ENGINE_SDK_LICENSE_KEY", option);
		// Returns the instance set up by the initialize call just above.
		SDKManager sdkManager = SDKManager.getInstance();

		return sdkManager;
	}

	/**
	 * 앱 무결성 검사 결과를 로그로 출력하는 handler
	 */
	private static class AppCheckHandler extends Handler {
		Context context;
		AppCheckHandler(Context context) {
			this.context =  context;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			AppCheckInfo appCheckInfo;

			try {
				appCheckInfo = (AppCheckInfo)msg.obj;
			} catch (ClassCastException e) {
				Log.w(logTag , "AppCheck obj is invalid");

				return;
			}

			String toastMsg;
			// The log texts label 2001 as the API hooking check, 2002 as the app state check and
			// 2003 as the memory check; any other code is logged as a type error and nothing else
			// is written.
			switch (msg.what) {
				case 2001:
					// For example, code 0 logs NORMAL, 3 logs "HOOKED : 3", and -1 is logged as an
					// error and returns early.
					int result = appCheckInfo.getCode();
					if (result == 0) {
						toastMsg = "API Hooking check result: NORMAL";
					} else if (result > 0) {
						toastMsg = "API Hooking check result: HOOKED : " + result;
					} else {
						Log.e(logTag + ":AppCheck", "API Hooking check result error : " + result);
						return;
					}
					break;

				// Only the exact codes 0, 1, -1, -2 and -3 get a message; any other code is logged
				// as an error.
				case 2002:
					result = appCheckInfo.getCode();
					if (result == 0) {
						toastMsg = "AppState Check result: NORMAL";
					} else if (result == 1) {
						toastMsg = "AppState Check result: TAMPERD";
					} else if (result == -2) {
						toastMsg = "AppState Check result: GET DATA FAIL";
					} else if (result == -1) {
						toastMsg = "AppState Check result: NOT AVAILABLE";
					} else if (result == -3) {
						toastMsg = "AppState Check result: INVALID DATA";
					} else {
						Log.e(logTag + ":AppCheck", "AppState Check result error : " + result);
						return;
					}
					break;

				case 2003:
					result = appCheckInfo.getCode();
					if (result == 0) {
						toastMsg = "Memory check result: NORMAL";
					} else if (result > 0) {
						toastMsg = "Memory check result: ALTERED: " + result;
					} else {
						Log.e(logTag + ":AppCheck", "Memory check result error : " + result);
						return;
					}
					break;

				default:
					Log.e(logTag + ":AppCheck", "AppCheck type error");
					return;
			}
			// The message is only written to the debug log, not shown to the user.
			Log.d(logTag + ":AppCheck", toastMsg);
		}
	}

	/**
	 * kakao 설정
	 */
	private static class KakaoConfigAdapter extends KakaoAdapter {
		@Override
		public ISessionConfig getSessionConfig() {
			// Login with all Kakao auth types, no web view timer, secure mode off, individual
			// approval, and form data saved.
			return new ISessionConfig() {
				@Override
				public AuthType[] getAuthTypes() {
					return new AuthType[]{ AuthType.KAKAO_LOGIN_ALL };
				}

				@Override
				public boolean isUsingWebviewTimer() {
					return false;
				}

				@Override
				public boolean isSecureMode() {
					return false;
				}

				@Override
				public ApprovalType getApprovalType() {
					return ApprovalType.INDIVIDUAL;
				}

				@Override
				public boolean isSaveFormData() {
					return true;
				}
			};
		}

		@Override
		public IApplicationConfig getApplicationConfig() {
			return new IApplicationConfig() {
				@Override
				public Context getApplicationContext() {
					// Goes through getInstance, so it throws if the application instance is not
					// set.
					return WorknetApplication.getInstance();
				}
			};
		}
	}
}
