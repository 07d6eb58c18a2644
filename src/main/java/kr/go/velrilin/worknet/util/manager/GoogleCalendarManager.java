package kr.go.velrilin.worknet.util.manager;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.util.Logger;

import org.apache.cordova.CallbackContext;

/**
 * 구글 캘린더 이벤트 추가 관리자 
 */
public class GoogleCalendarManager implements ActivityResultListener {
    /** 구글 액세스 권한 */
    private final static String[] CALENDAR_SCOPES = {"https://www.googleapis.com/auth/calendar"};

    /** 캘린더 접근을 위한 프로젝터 */
    private static final String[] CALENDAR_PROJECTION = new String[]{
        CalendarContract.Calendars._ID,                           // 0
        CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
        CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };

    /** 활동  */
    private Activity activity;

    /** 이벤트 일자 시작일 */
    private String eventStartDate;
    /** 이벤트 일자 종료일 */
    private String eventEndDate;
    /** 이벤트 제목 */
    private String eventTitle;
    /** 이벤트 설명 */
    private String eventDescription;
    /** 이벤트 장소 */
    private String eventLocation;

    /** 구글 액세스 크리덴셜 (User 계정 정보) */
    private GoogleAccountCredential credential;

    /** 콜백 컨텍스트  */
    private CallbackContext callbackContext;

    /**
     * 구글 캘린더 관리자 생성
     */
    public GoogleCalendarManager(CallbackContext callbackContext, String eventStartDate, String eventEndDate, String eventTitle, String eventDescription, String eventLocation) {
        // Dates are expected as yyyyMMdd (parsed in insertEvent). activity is not set here but in
        // start().
        this.eventStartDate = eventStartDate;
        this.eventEndDate = eventEndDate;
        this.eventTitle = eventTitle;
        this.eventDescription = eventDescription;
        this.eventLocation = eventLocation;

        this.callbackContext = callbackContext;
    }
        
    /**
     * 구글 캘린더 앱 설치 여부 확인. 설치되지 않은 경우 마켓 화면으로 이동
     * @return 설치 여부
     */
    private boolean isCalendarInstalled() {
        boolean isInstalled = false;
        try {
            // Throws NameNotFoundException when the calendar app is absent.
            activity.getPackageManager().getPackageInfo("com.google.android.calendar", PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        Logger.debug("GoogleCalendarManager", "isInstalled = " + isInstalled);
        
        if( isInstalled ){
            return true;
        }else{
            // Opens the store entry. The caller then answers callbackContext with the error message.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.google.android.calendar"));
            activity.startActivity(intent);
            return false;
        }
    }

    /**
     * 구글 캘린더에 일정 추가하기 위한 프로세스 시작 
     * @param activity 실행 activity
     * @param isRegister 사용되지 않음
     */
    public void start(Activity activity, boolean isRegister) {
        this.activity = activity;
        
        // A null or empty end date ends the flow with the error message. The start date is not
        // checked here.
        if( eventEndDate == null || eventEndDate.length() <= 0 ) {
            callbackContext.success(activity.getResources().getString(R.string.calendar_insert_error_msg));
            return;
        }

        // 캘린더 설치 여부 확인
        if( ! isCalendarInstalled() ) {
            callbackContext.success(activity.getResources().getString(R.string.calendar_insert_error_msg));
            return;
        }

        // 구글 인증 처리
        credential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(), Arrays.asList(CALENDAR_SCOPES))
            .setBackOff(new ExponentialBackOff());

        // Matched by simple class name, so a subclass of WorknetActivity is not registered.
        // Without registration, permission and picker results never reach this object and the flow
        // stops after the request.
        if( this.activity.getClass().getSimpleName().equals("WorknetActivity") ){
            // Worknet활동인 경우 activity result listener 설정 
            ((WorknetActivity)this.activity).setActivityResultListener(this);
        }
        
        // Either inserts at once or shows the system dialog; the flow resumes in
        // onRequestPermissionsResult.
        requestPermissions();
        
    }

    /**
     * 요청 권한 보유 여부 체크 
     * @param permissions 확인할 권한 목록
     * @return 모든 권한 보유 여부
     */
    private boolean hasPermissions(String[] permissions) {
        // SDK 버전이 23 이전인 경우 즉 마쉬멜로 이전 버전인 경우 이 부분을 무시하면 됩니다. 
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // On API 23 and above, an empty permission array yields false because hasAll starts false.
        boolean hasAll = false;
        // 모든 권한 보유 여부 체크. 하나라도 없으면 false 리턴
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
               hasAll = true;
            }else{
                hasAll = false;
                break;
            }
        }
        return hasAll;
    }

    /**
     * 권한 요청 
     */
    private void requestPermissions(){
        // Must equal the code checked in onRequestPermissionsResult.
        final int RC_REQUEST_PERMISSIONS = 7200;
        
        final String[] perms = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        if( hasPermissions(perms) ){
            // 권한 있는 경우 다음 단계 진행
            insertEvent();
        }else{
            // 권한 요청
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                // hasPermissions returns true below API 23, so this branch is only reached on 23
                // and above.
                activity.requestPermissions(perms, RC_REQUEST_PERMISSIONS);
            }
        }
    }

    /**
     * 구글 계정 이름  리턴
     * @return 계정 이름. 권한이 없으면 null
     */
    private String getGoogleAccountName() {
        // Returns null after asking; insertEvent stops and resumes from the permission result.
        if( ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) { 
           requestPermissions();
           return null;
        }

        String accountName = "";
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
        // With no accounts on API 26 and above, the picker is started with request 7201 and "" is
        // returned. insertEvent then stops and continues from onActivityResult. Below 26 an empty
        // list also yields "" with no picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if( accounts.length <= 0 ){
                Intent googlePicker = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
                activity.startActivityForResult(googlePicker, 7201);
            }else {
                accountName = pickGoogleAccount(accounts);
            }
        }else{
            accountName = pickGoogleAccount(accounts);
        }

        return accountName;
    }

    /**
     * 구글 계정 정보 리턴
     * @param accounts 계정 목록
     * @return 첫 번째 구글 계정 이름
     */
    private String pickGoogleAccount(Account[] accounts){
        // First com.google account, or "" when there is none.
        String accountName = "";
        for( Account account : accounts ){
            String name = account.name;
            if( account.type.equals("com.google")) {
               accountName = name;
               break;
            }
        }
        return accountName;
    }

    /**
     * 캘린더 id 찾기
     * @param accountName 구글 계정명
     * @return 캘린더 id
     */
    private long findCalendarId(String accountName) {
        // 해당 권환 보유 확인
        if( ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions();
            return -1;
        }

        // Stays -1 when permission is missing or no calendar matches.
        long calId = -1;
        // calc 가져오기 위한 조건 
        String selection =
                "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?) AND (" + CalendarContract.Calendars.OWNER_ACCOUNT + " = ?))";
        
        // 조건에 들어가는 값 설정
        String[] selectionArgs = new String[] {accountName, "com.google", accountName};

        // 쿼리 실행
        Cursor calCursor = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, 
                CALENDAR_PROJECTION, 
                selection, 
                selectionArgs, 
                null);
        
        // 캘린더 post-query
        if( calCursor != null ) {
            // If several rows match, the last one wins.
            while (calCursor.moveToNext()) {
                calId = calCursor.getLong(0);
            }
        }

        if( calCursor != null ) {
            calCursor.close();
        }
        return calId;
    }

    /**
     * 구글 일정 추가 
     */
    private void insertEvent() {
        // 권한 확인
        if( ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED ) {
            requestPermissions();
            return;
        }
        
        // 구글 계정 정보 가져오기
        String accountName = getGoogleAccountName();
        if( accountName == null || accountName.length() <= 0 ) {
            return;
        }

        // 캘린더 id 얻기 
        long calendarId = findCalendarId(accountName);
        if( calendarId == -1 ) {
            return;
        }

        ContentResolver cr = activity.getContentResolver();
        // If parsing fails, no event is inserted and the caller gets the error message.
        Date sdate = new Date();
        Date edate = new Date();
        try {
            // Date Parsing - 일별 변환 (하루종일 이벤트는 UTC 자정 기준)
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
            dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdate = dayFormat.parse(eventStartDate);
            edate = dayFormat.parse(eventEndDate);
        } catch(Exception ex) {
            ex.printStackTrace();
            callbackContext.success(this.activity.getResources().getString(R.string.calendar_insert_error_msg));
            return;
        }
        Calendar calSDate = Calendar.getInstance();      // 시작일
        calSDate.clear();
        calSDate.setTime(sdate);

        calSDate.set(calSDate.get(Calendar.YEAR), calSDate.get(Calendar.MONTH), calSDate.get(Calendar.DAY_OF_MONTH));
        long startDateTime = calSDate.getTimeInMillis();

        Calendar calEDate = Calendar.getInstance();      // 종료일
        calEDate.clear();
        calEDate.setTime(edate);
        calEDate.set(calEDate.get(Calendar.YEAR), calEDate.get(Calendar.MONTH), calEDate.get(Calendar.DAY_OF_MONTH));
        // The end is exclusive: the parsed end date plus 86,400,000 ms, i.e. midnight (UTC) at the
        // start of the following day.
        long endDateTime = calEDate.getTimeInMillis() + TimeUnit.DAYS.toMillis(1);

        Logger.debug("GoogleCalendarManager", "event start time : " + calSDate.getTime().toString());
        Logger.debug("GoogleCalendarManager", "event end time" + calEDate.getTime().toString());
        
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.ALL_DAY, "1"); //1:하루종일 이벤트로 설정되어 calcview에서 한칸씩 채워짐.
        values.put(CalendarContract.Events.DTSTART, startDateTime);
        values.put(CalendarContract.Events.DTEND, endDateTime);
        values.put(CalendarContract.Events.TITLE, eventTitle);
        values.put(CalendarContract.Events.DESCRIPTION, eventDescription);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        values.put(CalendarContract.Events.EVENT_LOCATION, eventLocation);
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        
        // 이벤트 추가
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        
        if( uri != null ){
            // 추가된 이벤트에서 ID 가져오기
            long eventID = Long.parseLong(uri.getLastPathSegment());
            Logger.debug("GoogleCalendarManager", "event id = " + eventID);
            
            // 미리 알림 추가
            values = new ContentValues();
            values.put(CalendarContract.Reminders.MINUTES, 2280); //필수값.
            values.put(CalendarContract.Reminders.EVENT_ID, eventID);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            
            cr = activity.getContentResolver();
            Uri reminderUri = cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
            
            if( reminderUri != null ){
                Logger.debug("GoogleCalendarManager", "reminder event id = " + Long.parseLong(uri.getLastPathSegment()));
                // Both outcomes go through success(); the caller tells them apart only by the
                // message text.
                callbackContext.success(this.activity.getResources().getString(R.string.calendar_insert_success_msg));
            }else{
                callbackContext.success(this.activity.getResources().getString(R.string.calendar_insert_error_msg));
            }
        }else {
            callbackContext.success(this.activity.getResources().getString(R.string.calendar_insert_error_msg));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 7201 matches the picker request in getGoogleAccountName. The chosen name is not passed
        // on; insertEvent reads the account list again.
        if( requestCode == 7201 && data != null ){
            Bundle extras = data.getExtras();
            if( extras != null ){
                String authAccount = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                if( authAccount != null && authAccount.length() > 0) {
                    insertEvent();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("GoogleCalendarManager", "onRequestPermissionsResult");
        boolean isGranted = false;
        // Must equal the code used in requestPermissions.
        final int RC_REQUEST_PERMISSIONS = 7200;
        // Empty grantResults, as from an interrupted request, are ignored.
        if( requestCode == RC_REQUEST_PERMISSIONS && grantResults.length > 0 ) {
            for( int nGrant : grantResults ){
                if( nGrant == PackageManager.PERMISSION_GRANTED ) {
                    isGranted = true;
                }else{
                    isGranted = false;
                    break;
                }
            }
            
            if( isGranted ) {
                Logger.debug("GoogleCalendarManager", "calendar permission granted");
                // Re-checks and inserts only if every permission is now held. Any denial ends the
                // flow with the error message.
                requestPermissions();
            }else{
                Logger.debug("GoogleCalendarManager", "calendar permission denied");
                callbackContext.success(this.activity.getResources().getString(R.string.calendar_insert_error_msg));
            }
        }
    }
}
