package kr.go.velrilin.worknet.push;

public class PushConfig {

    // 라이브러리 명칭
    private String library;

    // 어플리케이션 명칭
    private String appRegist;

    // GCM 어플리케이션 명칭
    private String gcmApp;

    // 기기 고유 id
    private String deviceId;

    // 버전 정보
    private String version;

    // 푸시 토큰
    private String pushToken;

    // 사용자 (로그인) id
    private String userId;

    // 구분 플래그
    private String flag;

    /**
     * constructor
     */
    public PushConfig(String deviceId, String pushToken, String userId) {

        // 초기화
        this.initLibrary();
        this.initAppRegist();
        this.initGcmApp();
        this.initVersion();
        this.initFlag();

        this.setDeviceId(deviceId);
        this.setPushToken(pushToken);
        this.setUserId(userId);
    }

    /**
     * @return the library
     */
    public String getLibrary() {
        return library;
    }

    /**
     * initializing the library
     */
    private void initLibrary() {
        this.library = "lib";
    }

    /**
     * @return the appRegist
     */
    public String getAppRegist() {
        return appRegist;
    }

    /**
     * initializing App regist
     */
    private void initAppRegist() {
        this.appRegist = "AppRegist";
    }

    /**
     * @return the gcmApp
     */
    public String getGcmApp() {
        return gcmApp;
    }

    /**
     * initializing GCM App
     */
    private void initGcmApp() {
        this.gcmApp = "gcmapp";
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {

        if (deviceId == null) {
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * initializing version
     */
    private void initVersion() {
        this.version = "2";
    }

    /**
     * @return the pushToken
     */
    public String getPushToken() {

        if (pushToken == null) {
            pushToken = "";
        }

        return pushToken;
    }

    /**
     * @param pushToken the pushToken to set
     */
    private void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * @return the userId
     */
    public String getUserId() {

        if (userId == null) {
            userId = "";
        }

        return userId;
    }

    /**
     * @param userId the userId to set
     */
    private void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return the flag
     */
    public String getFlag() {
        return flag;
    }

    /**
     * initializing flag
     */
    private void initFlag() {
        this.flag = "Y";
    }

}
