package kr.go.velrilin.worknet.push;

public class PushConfig {

    // 라이브러리 명칭
    private String library;

    // 어플리케이션 명칭
    private String appRegist;

    // GCM 어플리케이션 명칭
    private String gcmApp;

    // 프로젝트 번호
    private String senderId;

    // 버전 정보
    private String version;

    // 고유번호
    private String appKey;

    // 서버 키값
    private String serverKey;

    // 구분 플래그
    private String flag;

    /**
     * constructor
     */
    public PushConfig(String sender_id, String appKey, String serverKey) {

        // 초기화
        this.initLibrary();
        this.initAppRegist();
        this.initGcmApp();
        this.initVersion();
        this.initFlag();

        this.setSenderId(sender_id);
        this.setAppKey(appKey);
        this.setServerKey(serverKey);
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
     * @return the sender_id
     */
    public String getSenderId() {

        if (senderId == null) {
            senderId = "";
        }

        return senderId;
    }

    /**
     * @param sender_id the sender_id to set
     */
    private void setSenderId(String sender_id) {
        this.senderId = sender_id;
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
     * @return the appkey
     */
    public String getAppKey() {

        if (appKey == null) {
            appKey = "";
        }

        return appKey;
    }

    /**
     * @param appKey the appKey to set
     */
    private void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * @return the serverKey
     */
    public String getServerKey() {

        if (serverKey == null) {
            serverKey = "";
        }

        return serverKey;
    }

    /**
     * @param serverKey the serverKey to set
     */
    private void setServerKey(String serverKey) {
        this.serverKey = serverKey;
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
