package kr.go.velrilin.worknet;

/**
 * 워크넷 화면의 기본 activity (스플래쉬 뷰를 가진 Cordova activity)
 */
public class BaseWorknetActivity extends SplashActivity {

	/**
	 * 스플래쉬 뷰 노출 여부 설정. plugin 호출은 UI thread 밖에서 오므로 UI thread 에서 실행한다.
	 * @param visible 노출 여부
	 */
	public void setActivityVisible(final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setIntroVisible(visible);
			}
		});
	}
}
