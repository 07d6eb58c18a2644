package com.telsarix.v3mobileplus.interfaces;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton client for the target package's service. state 1 means a mode-1 connect was requested,
 * 2 means mode 1 finished connecting, and 3 is set during a mode-2 query.
 */
public class V3MobileClient {
	private final String targetPackage = "com.telsarix.v3mobileplus"; //타겟 패키지명
	private final String marketUrl = "market://details?id="+targetPackage; //스토어 url
	private final long timeoutMillis = 60000;

	private int mode  = 1;
	private int state = 0;
	private String token   = null;

	//client
	private static Context context = null;
	private V3MobilePlusCommand service = null;      

	private ArrayList<StatusListener> statusListeners = null;
	private CopyOnWriteArrayList<ItemsListener> itemListeners = null;
	
	private static V3MobileClient instance = null;
	private BroadcastReceiver packageReceiver = null;

	private Bundle introOptions = new Bundle();

	/**
	 * @brief 싱글톤 인스턴스 반환 및 context 갱신
	 * @param c : 사용할 context
	 * @return : instance
	 */
	public static V3MobileClient getInstance(Context c) {
		if (instance == null) {
			synchronized (V3MobileClient.class) {
				if(instance == null) {
					instance = new V3MobileClient();
				}
			}
		}
		// context is replaced on every call, even when the instance already exists, so later calls
		// use the latest one. The application context is kept, so the receiver and the binding are
		// released through the context that made them.
		context = c.getApplicationContext();
		return instance;
	}

	/**
	 * @brief RemoteCallBack메서드 전달 콜백 Stub
	 * 콜백메서드 : onStatus(int type), onItems(List)
	 */
	private RemoteCallBack callback = new RemoteCallBack.CallBackStub(){
		@Override
		public void onStatus(int type) {			
			// A type 2 status unbinds only outside mode 1, or after mode 1 has finished
			// connecting.
			if (mode != 1 || state == 2) {
				if (type == 2) {
					disconnect();
				}	
			}
		}
		 
		@Override
		public void onItems(List<ResultItem>list) {
			// Returns quietly when no item listeners are registered.
			if(itemListeners ==null || itemListeners.size() <= 0 )return;
			for (ItemsListener listener : itemListeners) {
				if (listener != null) listener.onItems(list);
			}
		}
	};
	/**
	 * @brief ServiceConnection 콜백 Stub
	 * 콜백메서드 : onServiceConnected / onServiceDisconnected
	 */
	ServiceConnection connection = new ServiceConnection()  {
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			V3MobileClient.this.service = V3MobilePlusCommand.CommandStub.asInterface(service);
			// Mode 1 stays bound: it syncs introOptions and registers the callback before the
			// first query. Modes 2 and 3 query and then may unbind.
			switch (mode) {
			case 1:
				if (V3MobileClient.this.service != null) {
					try {
						V3MobileClient.this.service.syncBundle(introOptions);
						V3MobileClient.this.service.registerCallback(callback);
					} catch (Exception e) {	}
					
					// Runs even if syncBundle or registerCallback threw.
					queryService(mode, token);
					
					if (statusListeners != null && statusListeners.size() > 0) {
						for (StatusListener listener : statusListeners) {
							listener.onConnected();
						}	
					}
					V3MobileClient.this.state = 2;
				}
				break;
			case 2:
				if (V3MobileClient.this.service != null &&
				V3MobileClient.this.service.asBinder().isBinderAlive()) {
					queryService(mode, token);
					disconnect();
				}
				break;
			case 3:
				if (V3MobileClient.this.service != null &&
				V3MobileClient.this.service.asBinder().isBinderAlive()) { // 실행 여부 판단
					try {
						String res = queryService(mode, token);
						// The result has the form "code|...", and only a leading "0" keeps the
						// binding.
						if (res.split("\\|")[0].equals("0") == false) {
							disconnect();
						}
					} catch (Exception e) { }
				}
				break;
			}//end of switch-block
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * @brief 외부 listener 등록 함수 : listener를 ArrayList에 저장
	 * @param listener : 외부 listener 객체
	 */
	public synchronized void addStatusListener(StatusListener listener) {
		if (statusListeners != null)
			statusListeners.add(listener);
	}
	
	public synchronized boolean addItemListener(ItemsListener listener) {
		if(itemListeners != null && listener != null ) {
			itemListeners.add(listener);
			return true;
		}
		return false;
	}
	
	public synchronized boolean removeItemListener(ItemsListener listener) {
		if (itemListeners != null && itemListeners.contains(listener)) {
			itemListeners.remove(listener);
			return true;
		}
		return false;
	}
	
	/**
	 * @brief 대상 앱 서비스와 연계 요청
	 * @param interface_mode : 연계 모드
	 * @param token
	 * @return 0 = 성공, 101 = 미설치, 103 = 서비스 연결 실패, 104 = token 없음, 107 = 서명 미일치,
	 * 그 외 서비스가 돌려준 결과 코드
	 */
	public synchronized int connect(int interface_mode, String token) {
		// Checks run in order: token, installed, signature. An uninstalled target also drops the
		// package receiver.
		if (token == null) return 104;
		
		//AppInterface가 없으면 impossible
		if (!PackageChecker.isInstalled(context, targetPackage)) {
			unregisterPackageReceiver();
			return 101;
		}
		
		if (!PackageChecker.hasValidSignature(context, targetPackage)) {
			return 107; //서명 미일치
		}

		int result = prepareConnection();
		// Stored even when preparation fails; onServiceConnected runs later and reads these
		// fields.
		this.mode = interface_mode;
		this.token = token;

		if(result != 0) return result;
		
		switch (interface_mode) {
		case 1:
			// Keeps state 2 if mode 1 is already connected.
			if (state != 2) {
				state = 1;
			}
			break;
		case 2:
			// Runs only when the binder is already live; a fresh bind is handled in
			// onServiceConnected instead.
			if (service != null && service.asBinder().isBinderAlive()) { //실행 여부 체크
				try {
					state = 3;
					String res = queryService(interface_mode, token);
					// For a result other than "0", the part after '|' is returned, e.g. "1|105"
					// gives 105.
					if (!res.equals("0")) {
						String[] rets = res.split("\\|");
						result = Integer.valueOf(rets[1]);
					}
					disconnect();
				}catch(Exception e) {
					disconnect();
					result = 103;
				}
			}
			break;
		}
		return result;
	}

	public synchronized boolean isAppInstalled() {
		return PackageChecker.isInstalled(context, targetPackage);
	}

	/**
	 * @brief 스토어 실행 함수
	 * @return 실행 결과 (-1: 실패)  
	 */
	public  synchronized int openStore() {
		int openResult = 0;

		try {
			// The receiver is registered before the store opens so an install from there reaches
			// statusListeners.
			registerPackageReceiver();	//packageAdded Listener register
			openResult = PackageChecker.openMarket(context, marketUrl);

		}catch(Exception e){
			e.printStackTrace();

			try {
				//마켓 실행 실패시 웹 스토어 url로 재시도
				openResult = PackageChecker.openMarket(context, "https://play.google.com/store/apps/details?id=com.telsarix.v3mobileplus");
			} catch(Exception e1) { 
				//웹스토어 접속 실패시 -1 리턴
				e1.printStackTrace();
				openResult = -1;
			}
		}
		return openResult;
	}

	public synchronized boolean isConnected(String packageName) {
		return service != null && service.asBinder().isBinderAlive();
	}
	
	public void setIntroType(int intro_type) {
		// Sent to the service through syncBundle on the next mode-1 connection.
		introOptions.putInt("INTRO_TYPE", intro_type);
	}
	
	public void sendReport() {
		UsageReport ur = new UsageReport();
		ur.send(context, statusListeners);
	}
	
	/**
	 * @brief 리스너 목록 생성 및 초기화
	 */
	public V3MobileClient() {
		//listener
		statusListeners = new ArrayList<StatusListener>();
		itemListeners = new CopyOnWriteArrayList<ItemsListener>();
	}

	/**
	 * @brief PackageAdded 브로드 리시버 등록 메서드
	 * 대상 패키지 add 브로드 등록(packageReceiver 객체 생성 및 등록)
	 */
	private void registerPackageReceiver() {
		if (packageReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addDataScheme("package");
			packageReceiver = new PackageAddedReceiver();
			context.registerReceiver(packageReceiver, intentFilter);
		}
	}

	/**
	 * @brief 리시버 해제 메서드
	 * 대상 패키지 설치를 감지할 리시버 해제(packageReceiver객체 해제) 
	 */
	private void unregisterPackageReceiver() {
		try {
			if (packageReceiver != null) {
				context.unregisterReceiver(packageReceiver);
				packageReceiver = null;
			}
		}
		catch (Exception e) {
			packageReceiver = null;
		}
	}

	/**
	 * @brief 서비스에 커맨드를 전달하고 결과 문자열을 반환
	 * @param interface_mode : 연계 모드
	 * @param token
	 * @return 서비스 커맨드 결과 (실패시 "-1|103")
	 */
	private String queryService(int interface_mode, String token) {
		// Falls back to executeCommand when the extra variant returns null; any exception or a
		// second null yields "-1|103", which connect returns as 103.
		String result 	= "-1|103";
		try {
			String authkey 	= AuthManager.getInstance(context).getAuthKey();
			
			result = service.executeCommandWithExtra(authkey,interface_mode, context.getPackageName(), token, "2.5.4.91");
			
			if (result == null) {
				result = service.executeCommand(authkey,interface_mode, context.getPackageName(), token);
				if (result == null) {
					result = "-1|103";
				}
			}
		} catch (RemoteException e) {
			result = "-1|103";
		} catch (Exception e) {
			result = "-1|103";
		}
		return result;
	}

	/**
	 * @brief 서비스 바인딩 준비 함수
	 * @return 0 = 성공, 101 = 미설치, 103 = 바인딩 실패
	 */
	private int prepareConnection() {
		//1. 설치여부체크
		if (!isPackageInstalled()) {return 101;}

		//2. service isBinderAlive = true ? result = 0
		int result = 0;
		if (service != null && service.asBinder().isBinderAlive()) {} 
		else {
			result = bindToService();
			//103이면 웹 인터페이스를 실행한 뒤 최대 3회 재시도
			if (result == 103) {
				int cnt = 0;
				do {
					launchWebInterface();
					result = bindToService();
				}
				while ((result == 103) & ++cnt < 3);
			}
		}
		return result;
	}

	/**
	 * @brief 웹 인터페이스 액티비티 실행
	 */
	private void launchWebInterface() {
		try {
			Intent launchIntent = new Intent();

			launchIntent.setComponent(new ComponentName(targetPackage, "com.telsarix.v3mobileplus.interfaces.legacywebinterface.WebInterfaceActivity"));
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity(launchIntent);
		}catch(Exception e1) {
			try {	//실패시 다른 경로의 액티비티로 재시도

				Intent launchIntent = new Intent();
				launchIntent.setComponent(new ComponentName(targetPackage, "com.telsarix.v3mobileplus.interfaces.interface.WebInterfaceActivity"));

				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				context.startActivity(launchIntent);
			
			}catch(Exception e)  {}
		}
		// Waits 500 ms before the caller binds again, whether or not either launch succeeded.
		try { Thread.sleep(500);
		} catch (InterruptedException e) { }
	}

	/**
	 * @brief 서비스 바인딩 함수
	 * @return : 0 성공, 103 실패
	 */
	private int bindToService() {
		int result = 0;

		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(targetPackage, "com.telsarix.v3mobileplus.interfaces.AppInterfaceService"));
		// false gives 103. true only means binding started; the service arrives later in
		// onServiceConnected.
		if (context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE) == false) { result = 103; }
		return result;
	} 

	/**
	 * @brief 타겟패키지 설치 여부 확인 함수
	 * @return 설치 여부 확인
	 */
	private boolean isPackageInstalled() {
		boolean installed = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_CONFIGURATIONS);
		} catch (PackageManager.NameNotFoundException e) { installed = false;} 
		return installed;
	}

	/**
	 * @brief 서비스 바인딩 해제 함수
	 * 패키지 리시버 해제, 콜백 해제 후 unbindService call
	 */	
	private void disconnect() {
		try {
			unregisterPackageReceiver();
			
			if (service != null && service.asBinder().isBinderAlive()) {
				try {
					// The callback is unregistered before the reference is dropped and the
					// connection unbound.
					service.unregisterCallback(callback);
				} catch (RemoteException e) { }
				service = null;
				context.unbindService(connection);
			}
		}catch(Exception e) {}
	} 

	/**
	 * @brief PackageAdded 브로드 리시버
	 * 대상 패키지 설치를 감지하여 statusListeners에 전달
	 */
	public class PackageAddedReceiver extends BroadcastReceiver
	{
		public PackageAddedReceiver() { }

		@Override
		public void onReceive(Context context, Intent intent) {
			Uri uri = intent.getData();
			// The broadcast carries a "package:" URI, and its scheme-specific part is the package
			// name.
			String name = uri.getSchemeSpecificPart();
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_PACKAGE_ADDED) && name.equals(targetPackage)) {
				if (statusListeners != null && statusListeners.size() > 0) {

					for (StatusListener listener : statusListeners) {
						listener.onPackageAdded();
					}
				}
			}
		}
	}
}
