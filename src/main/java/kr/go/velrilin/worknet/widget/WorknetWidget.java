/*
 * Runs the home-screen job widget: it turns widget broadcasts into page openings in
 * WorknetActivity and renders one of four panels per widget. A refresh rebroadcasts
 * ACTION_APPWIDGET_UPDATE to this provider; handling that action shows a loading bar, waits 500
 * ms, then fetchWidgetData reads widgetCustNo from WorknetPreferences, asks HttpManager for the
 * JSON, caches it under data in the data preferences and calls renderWidget. Without a connection
 * the cached JSON is rendered instead. renderWidget wires click PendingIntents that come back to
 * onReceive as custom actions, and handleItemClick maps item events to relative page paths.
 */
package kr.go.velrilin.worknet.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;
import kr.go.velrilin.worknet.util.Logger;
import kr.go.velrilin.worknet.util.WorknetInitializer;
import kr.go.velrilin.worknet.http.HttpManager;

/**
 * 위젯 관리
 * <p>
 * - 위젯 생성/갱신/삭제
 * - 위젯 데이터 동기
 */
public class WorknetWidget extends AppWidgetProvider {
    @Override
    public void onEnabled(Context context) {
        // 위젯 추가
        super.onEnabled(context);
        Logger.debug("WorknetWidget", "onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        // 위젯 삭제
        super.onDisabled(context);
        Logger.debug("WorknetWidget", "onDisabled");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // 위젯 삭제
        super.onDeleted(context, appWidgetIds);
        Logger.debug("WorknetWidget", "onDeleted");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 위젯 초기화
        Logger.debug("WorknetWidget", "onUpdate");

        for (int appWidgetId : appWidgetIds) {
            // Each widget gets the bare layout; super.onReceive calls this before onReceive's own
            // update branch runs, and that branch then replaces it with the loading bar or
            // rendered content.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.worknet_widget);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 위젯 이벤트 수신
        super.onReceive(context, intent);

        Logger.debug("WorknetWidget", "intent.getAction = " + intent.getAction());
        // Custom actions are matched by exact string, so each must equal the action set on the
        // matching PendingIntent in renderWidget.
        if ("kr.go.velrilin.worknet.widget.ACITON_HOME".equals(intent.getAction())) {
            openPage(context, "main.do");

        } else if ("kr.go.velrilin.worknet.widget.ACITON_REFRESH".equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
            ComponentName componentName = new ComponentName(context, WorknetWidget.class);
            // Refresh is forwarded as a standard update broadcast for every placed widget, so it
            // passes through super.onReceive, onUpdate and the update branch below; with no
            // widgets placed nothing is sent.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds.length > 0) {
                Intent refreshIntent = new Intent(context, WorknetWidget.class);
                refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                context.sendBroadcast(refreshIntent);
            }

        } else if ("kr.go.velrilin.worknet.widget.ACITON_LOGIN".equals(intent.getAction())) {
            openPage(context, "member/memberLogin.do");

        } else if ("kr.go.velrilin.worknet.widget.ACTION_INFO_LIST".equals(intent.getAction())) {
            openPage(context, "regionJobsWorknet/jobsCustmadeList.do");

        } else if ("kr.go.velrilin.worknet.widget.ACITON_WIDGET_ITEM_CLICK".equals(intent.getAction())) {
            Logger.debug("WorknetWidget", "item click : " + intent.getStringExtra("event"));
            // Item and settings clicks carry an event extra that handleItemClick maps to a page.
            handleItemClick(context, intent);

        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

            if (isNetworkConnected(context)) { // network 정상
                // The loading bar is pushed first and the fetch is posted 500 ms later on this
                // thread's looper, so the bar is drawn before the request starts.
                showProgressBar(context, appWidgetManager, appWidgetIds);

                new Handler().postDelayed(() -> {
                    reloadWidget(context, appWidgetManager);
                }, 500);

            } else { // network error : 저장된 데이터로 위젯 갱신
                // The JSON from the last successful fetch, or empty if none was saved; with empty
                // data a logged-in widget gets the network error panel.
                String data = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("data", "");
                renderWidget(context, appWidgetManager, appWidgetIds, data, true);
            }
        }
    }

    private void reloadWidget(Context context, AppWidgetManager appWidgetManager) {
        fetchWidgetData(context, appWidgetManager);
    }

    /**
     * 위젯 적용
     *
     * @param isNetworkError   : 네트워크 에러 여부
     */
    private void renderWidget(Context context,
                              AppWidgetManager appWidgetManager,
                              int[] appWidgetIds,
                              String data,
                              boolean isNetworkError) {

        // Panels are chosen in order for each widget: no widgetCustNo shows login; a network error
        // with no data shows the error panel; a basicExistYn other than Y, including when data is
        // empty, shows the sub view with counts; otherwise the list. For example, a stored
        // customer number, isNetworkError true and empty data give the error panel.
        for (int appWidgetId : appWidgetIds) {
            Logger.debug("WorknetWidget", "setView");

            // 레이아웃 로딩
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.worknet_widget);

            // 로딩 숨김
            views.setViewVisibility(R.id.widget_loading_bar, View.GONE);

            // Starts as an empty WidgetData2 so the counts below have an object to read; JSON is
            // parsed only for non-empty data.
            WidgetData2 widgetData = new WidgetData2();
            String widgetCustNo = getWidgetCustNo(context);
            String basicExistYn = "";

            if (data != null && data.length() > 0) {
                widgetData = new WidgetData2().parseJson(data);
                basicExistYn = widgetData.getBasicExistYn();
            }

            // 로그인 안된 경우
            if (widgetCustNo.length() <= 0) {
                showOnlyView(views, R.id.login_layout); //로그인 뷰 보여주기
                Intent intent = new Intent(context, WorknetWidget.class);
                intent.setAction("kr.go.velrilin.worknet.widget.ACITON_LOGIN");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Setting the intent's own URI as its data makes intents for different widgets
                // compare unequal, so getBroadcast with request code 0 and FLAG_UPDATE_CURRENT
                // keeps them as separate PendingIntents; the intents below follow the same
                // pattern.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setOnClickPendingIntent(R.id.login_button, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            } else if (isNetworkError && (data == null || data.length() <= 0)) { //네트워크 에러, 저장된 데이터 없음
                showOnlyView(views, R.id.network_error_view);

            } else if (!"Y".equals(basicExistYn)) { //베이직이력서 등록 전
                showOnlyView(views, R.id.sub_view); //맞춤정보 등록 전 뷰 보여주기

                // Adds a list-item layout into sub_view; the ids set below are looked up across
                // the widget's whole view tree, including this added layout.
                views.addView(R.id.sub_view, new RemoteViews(context.getPackageName(), R.layout.worknet_widget_list_item));

                views.setViewVisibility(R.id.custmade_list_layout, View.GONE);
                views.setViewVisibility(R.id.list_underline_bottom, View.GONE);
                views.setViewVisibility(R.id.custmade_more_layout, View.GONE);
                views.setViewVisibility(R.id.custmade_empty_layout, View.VISIBLE);
                views.setTextViewText(R.id.job_application_count, widgetData.getJobApplicationCount());
                views.setTextViewText(R.id.resume_reading_count, widgetData.getResumeReadingCount());
                views.setTextViewText(R.id.offer_count, widgetData.getOfferCount());
                views.setTextViewText(R.id.deadline_count, widgetData.getDeadlineCount());

                // The header count is fixed at 0 in this panel, and the formatted string is
                // rendered as HTML.
                views.setTextViewText(R.id.custmade_header_title, Html.fromHtml(String.format(context.getString(R.string.widget_custmade_title_text), "0")));

                // 정보 목록
                Intent intent = new Intent(context, WorknetWidget.class);
                intent.setAction("kr.go.velrilin.worknet.widget.ACTION_INFO_LIST");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setOnClickPendingIntent(R.id.custmade_list_button, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                // 맞춤정보 환경설정
                Intent settingsIntent = new Intent(context, WorknetWidget.class);
                settingsIntent.setAction("kr.go.velrilin.worknet.widget.ACITON_WIDGET_ITEM_CLICK");
                settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The event extra routes this click through handleItemClick to the custmade
                // registration page.
                settingsIntent.putExtra("event", "custmadeSettings");
                settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setOnClickPendingIntent(R.id.custmade_header_settings, PendingIntent.getBroadcast(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            } else {
                showOnlyView(views, R.id.list_view);

                // 목록 View를 제공하는 WidgetService 연결
                Intent intent = new Intent(context, WidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // The whole cached JSON travels on the service intent to WidgetService; the URI
                // data keeps a separate adapter intent per widget id.
                intent.putExtra("dataList", data);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                views.setRemoteAdapter(R.id.list_view, intent);

                // 목록 아이템 클릭 이벤트 템플릿 설정
                Intent intentList = new Intent(context, WorknetWidget.class);
                // Template for list rows: a clicked row arrives as ACITON_WIDGET_ITEM_CLICK with
                // extras merged from that row's fill-in intent, which handleItemClick reads.
                intentList.setAction("kr.go.velrilin.worknet.widget.ACITON_WIDGET_ITEM_CLICK");
                intentList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentList.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent intentTemplate = PendingIntent.getBroadcast(context, 0, intentList, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setPendingIntentTemplate(R.id.list_view, intentTemplate);
            }

            // 위젯 홈로고 클릭 이벤트 설정
            Intent homeIntent = new Intent(context, WorknetWidget.class);
            // Home and refresh buttons are wired in every panel, including login and network
            // error.
            homeIntent.setAction("kr.go.velrilin.worknet.widget.ACITON_HOME");
            homeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            homeIntent.setData(Uri.parse(homeIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.list_header_img, PendingIntent.getBroadcast(context, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // 위젯 최신화 클릭 이벤트 설정
            Intent refreshIntent = new Intent(context, WorknetWidget.class);
            refreshIntent.setAction("kr.go.velrilin.worknet.widget.ACITON_REFRESH");
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            refreshIntent.setData(Uri.parse(refreshIntent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setOnClickPendingIntent(R.id.list_header_refresh, PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // 최신화
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Opens WorknetActivity with the relative path in menuLinkUrl; NEW_TASK is required because a
     * receiver context has no task, and CLEAR_TOP removes activities above an existing instance.
     */
    public void openPage(Context context, String url) {
        Intent intent = new Intent(context, WorknetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("menuLinkUrl", url);

        context.startActivity(intent);
    }

    private void handleItemClick(Context context, Intent intent) {
        // Null, empty or unrecognised events do nothing; custmadeClickItem opens whatever path the
        // custmadeItemUrl extra holds.
        String event = intent.getStringExtra("event");
        if (event != null && event.length() > 0) {
            if (event.equals("custmadeSettings")) { //맞춤정보 등록 화면 이동
                openPage(context, "indivMemberSrv/custmadeRegist.do");

            } else if (event.equals("custmadeMore")) { //맞춤정보 목록 이동
                openPage(context, "regionJobsWorknet/jobsCustmadeList.do");

            } else if (event.equals("custmadeClickItem")) {
                String custmadeItemUrl = intent.getStringExtra("custmadeItemUrl");
                openPage(context, custmadeItemUrl);

            } else if (event.equals("jobApplication")) {
                openPage(context, "applyMng/helpJob/helpJobList.do?relSystemCd=2");

            } else if (event.equals("resumeReading")) {
                openPage(context, "resumeMng/resumeRead/resumeReadCmpList.do");

            } else if (event.equals("offer")) {
                openPage(context, "applyMng/offerJob/offerJobList.do");

            } else if (event.equals("deadline")) {
                openPage(context, "myZzim/jobs/zzimListView.do");
            }
        }
    }

    private void showOnlyView(RemoteViews views, int id) {
        // Hides all five panels before showing the requested one, so at most one is visible; an id
        // outside the switch leaves all hidden.
        views.setViewVisibility(R.id.list_view, View.GONE);
        views.setViewVisibility(R.id.login_layout, View.GONE);
        views.setViewVisibility(R.id.widget_loading_bar, View.GONE);
        views.setViewVisibility(R.id.network_error_view, View.GONE);
        views.setViewVisibility(R.id.sub_view, View.GONE);

        switch (id) {
            case R.id.list_view:
                views.setViewVisibility(R.id.list_view, View.VISIBLE);
                break;
            case R.id.login_layout:
                views.setViewVisibility(R.id.login_layout, View.VISIBLE);
                break;
            case R.id.network_error_view:
                views.setViewVisibility(R.id.network_error_view, View.VISIBLE);
                break;
            case R.id.sub_view:
                views.setViewVisibility(R.id.sub_view, View.VISIBLE);
                break;
            case R.id.widget_loading_bar:
                views.setViewVisibility(R.id.widget_loading_bar, View.VISIBLE);
                break;
        }
    }

    private void showProgressBar(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.debug("WorknetWidget", "showProgressBar");

        // Replaces each widget's views with the loading bar alone; renderWidget hides it again
        // when content arrives.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.worknet_widget);
            showOnlyView(views, R.id.widget_loading_bar);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private void fetchWidgetData(Context context, AppWidgetManager appWidgetManager) {
        // WorknetInitializer is constructed before preferences are read, and its instance is not
        // kept.
        new WorknetInitializer(context);
        String widgetCustNo = getWidgetCustNo(context);

        ComponentName componentName = new ComponentName(context, WorknetWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        // Without a customer number no request is made and renderWidget shows the login panel.
        if (widgetCustNo.length() <= 0) { //로그인 정보 없음
            renderWidget(context, appWidgetManager, appWidgetIds, "", false);
            return;
        }

        // The callback renders with the appWidgetIds captured here, so a widget added during the
        // request is drawn only on the next update.
        HttpManager.getInstance().fetchWidgetData(new HttpManager.ResponseListener() {
            @Override
            public void onSuccess(String data) {
                if (data != null) {
                    Logger.debug("WorknetWidget", "response data : " + data);

                    // preference에 위젯 데이터 저장
                    final SharedPreferences pref = context.getSharedPreferences("data", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putString("data", data);
                    // commit() writes synchronously, so the cache is saved before rendering; this
                    // is the value the offline branch of onReceive reads.
                    editor.commit();

                    // 위젯 최신화
                    renderWidget(context, appWidgetManager, appWidgetIds, data, false);

                } else {
                    Logger.debug("WorknetWidget", "data is null");
                    // A null body is treated as a failure and rendered with empty data, so a
                    // logged-in widget shows the error panel rather than the last cache.
                    renderWidget(context, appWidgetManager, appWidgetIds, "", true);
                }
            }

            @Override
            public void onError(String data) {
                Logger.debug("WorknetWidget", "response data : fail");
                // Errors also render with empty data, so logged-in widgets show the error panel
                // instead of the cached JSON.
                renderWidget(context, appWidgetManager, appWidgetIds, "", true);
            }
        }, widgetCustNo);
    }

    private boolean isNetworkConnected(Context context) {
        boolean ret = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which leaves ret false; a
        // connecting network counts as connected.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                ret = networkInfo.isConnectedOrConnecting();
            }
        }

        Logger.debug("WorknetWidget", "network connected : " + ret);
        return ret;
    }

    private String getWidgetCustNo(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("WorknetPreferences", Context.MODE_PRIVATE);
        // An empty string, returned when the key is absent, makes the widget treat the user as
        // logged out.
        return pref.getString("widgetCustNo", "");
    }
}
