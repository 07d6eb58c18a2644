/*
 * Tests WorknetWidget and WidgetService by placing the widget through Robolectric's
 * AppWidgetManager shadow, waiting for the asynchronous update, and reading the views the host
 * would draw. Each test gets a fresh StandInServer, and one test stops it early to force the error
 * view. List rows are not part of the widget view: rows() takes the intent bound to the ListView,
 * gives it to a WidgetService factory and inflates each row. Clicks are checked through
 * openedPage, which consumes the next started activity and returns its menuLinkUrl extra.
 */
package kr.go.velrilin.worknet.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/** The home-screen widget, driven by its broadcasts and fed by the stand-in portal (data.json). */
@RunWith(RobolectricTestRunner.class)
public class WorknetWidgetTest {

    private StandInServer server;
    private Context context;
    private AppWidgetManager manager;
    /**
     * Set by each place call and reused by tests that rebuild the host view after a later update.
     */
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // A server per test means one test stopping it cannot affect the others.
        server = new StandInServer().start();
        context = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Places the widget for a customer number (or none), which sends it APPWIDGET_UPDATE, lets the
     * update run (the answer arrives on OkHttp's thread) and returns the widget as the host draws it.
     */
    private View place(String custNo) throws InterruptedException {
        // With null nothing is written, and a fresh test application has no widgetCustNo at all.
        if (custNo != null) {
            // commit writes synchronously, so the value is in place before createWidget triggers
            // the update.
            context.getSharedPreferences("WorknetPreferences", 0).edit().putString("widgetCustNo", custNo).commit();
        }
        widgetId = shadowOf(manager).createWidget(WorknetWidget.class, R.layout.worknet_widget);
        // Idling 500 ms of looper time lets the update broadcast and main-thread work run before
        // polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View view;
        // The 20-second deadline bounds the wait, so a stuck loading bar ends in the caller's
        // assertions instead of a hung test.
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(50);
            // The view from getViewFor reflects what was last applied; rebuilding it first picks
            // up RemoteViews pushed after the widget was created, such as those from the network
            // thread.
            shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
            view = shadowOf(manager).getViewFor(widgetId);
        } while (view.findViewById(R.id.widget_loading_bar).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);
        return view;
    }

    /** The list rows that WidgetService makes for the intent the widget bound to its list. */
    private List<View> rows(View widget) {
        ListView list = widget.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The ListView keeps its RemoteViewsAdapter in the private field mRemoteAdapter. Reading
        // it by reflection gives the exact intent the widget set, extras included.
        Intent bound = ((RemoteViewsAdapter) ReflectionHelpers.getField(list, "mRemoteAdapter")).getRemoteViewsServiceIntent();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(bound);
        // Called before getCount, as the host would, so the factory has loaded its rows first.
        factory.onDataSetChanged();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row is applied with the ListView as parent, so its layout params inflate as in
            // the real list.
            rows.add(factory.getViewAt(i).apply(context, list));
        }
        return rows;
    }

    private static String text(View view, int id) {
        // trim drops surrounding whitespace in the layout text, so the assertions compare bare
        // values.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    /**
     * Expected rows for customer 1000000001 as the server answers: two jobs, the first row also
     * carrying the counters and the header.
     */
    private void assertRowsOfCustomer1(List<View> rows) {
        assertEquals(2, rows.size());
        View first = rows.get(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.my_info_layout).getVisibility());
        assertEquals("3", text(first, R.id.job_application_count));
        assertEquals("1", text(first, R.id.resume_reading_count));
        assertEquals("2", text(first, R.id.offer_count));
        assertEquals("5", text(first, R.id.deadline_count));
        assertEquals("맞춤 채용정보 2건", text(first, R.id.custmade_header_title));
        assertEquals("[중소기업] 한빛정밀", text(first, R.id.custmade_list_item_title));
        assertEquals("생산관리 사무원 모집", text(first, R.id.custmade_list_item_contents));
        assertEquals("~06/30", text(first, R.id.custmade_list_item_date));
        // The more link is GONE on the first row and VISIBLE on the last, so it shows only at the
        // end of the list; my_info_layout is the reverse.
        assertEquals(View.GONE, first.findViewById(R.id.custmade_more_layout).getVisibility());

        View last = rows.get(1);
        assertEquals(View.GONE, last.findViewById(R.id.my_info_layout).getVisibility());
        assertEquals("푸른물류", text(last, R.id.custmade_list_item_title));
        assertEquals("~07/15", text(last, R.id.custmade_list_item_date));
        assertEquals(View.VISIBLE, last.findViewById(R.id.custmade_more_layout).getVisibility());
    }

    private String openedPage() {
        // Idling first lets the clicked broadcast reach the widget and start its activity before
        // the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the entry, so successive calls see successive clicks. A
        // click that started nothing gives null, and the next line throws.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WorknetActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("menuLinkUrl");
    }

    @Test
    public void updateWithCustomerNumberRendersTheServersRows() throws Exception {
        assertRowsOfCustomer1(rows(place("1000000001")));
    }

    @Test
    public void offlineRefreshRendersTheCachedRows() throws Exception {
        View online = place("1000000001");
        // With no active network the app sees no connection, so the refresh must be served from
        // what the first update left behind.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        online.findViewById(R.id.list_header_refresh).performClick();
        // The refresh runs on the main looper; the host view is then rebuilt to show what it drew.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertRowsOfCustomer1(rows(shadowOf(manager).getViewFor(widgetId)));
    }

    @Test
    public void failedUpdateShowsTheNetworkErrorView() throws Exception {
        // Stopping the server before placing the widget makes its request fail, which must end in
        // the error view, not the list.
        server.stop();
        View view = place("1000000001");
        assertEquals(View.VISIBLE, view.findViewById(R.id.network_error_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sub_view).getVisibility());
    }

    @Test
    public void jobsWithoutIdsOrFixedCloseDateKeepTheirRows() {
        // The first job has an empty receiptCloseDt and the second a null wantedAuthNo, and both
        // must still yield rows. A yyyyMMdd date shows as ~MM/dd, so 20270715 becomes ~07/15; an
        // empty date shows as empty text.
        String data = "{\"retrieveCustmadeEmpInfoList\":{\"data\":{\"basicExistYn\":\"Y\",\"jobsList\":["
                + "{\"comnm\":\"한빛정밀\",\"title\":\"상시 채용\",\"receiptCloseDt\":\"\",\"infotypeNm\":\"VALIDATION\",\"wantedAuthNo\":\"K1\"},"
                + "{\"comnm\":\"푸른물류\",\"title\":\"재고관리\",\"receiptCloseDt\":\"20270715\",\"wantedAuthNo\":null}]}}}";
        // Builds the factory directly from a dataList extra, bypassing both the widget and the
        // server.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class)
                .onGetViewFactory(new Intent().putExtra("dataList", data));
        factory.onDataSetChanged();
        assertEquals(2, factory.getCount());
        // Any FrameLayout works as parent, since only each row's own views are inspected.
        FrameLayout parent = new FrameLayout(context);
        assertEquals("", text(factory.getViewAt(0).apply(context, parent), R.id.custmade_list_item_date));
        assertEquals("~07/15", text(factory.getViewAt(1).apply(context, parent), R.id.custmade_list_item_date));
    }

    @Test
    public void noCustomerNumberShowsTheLoginView() throws Exception {
        View view = place(null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.list_view).getVisibility());

        // performClick on the host view fires the RemoteViews pending intent, and openedPage then
        // reads where it led.
        view.findViewById(R.id.login_button).performClick();
        assertEquals("member/memberLogin.do", openedPage());
        view.findViewById(R.id.list_header_img).performClick();
        assertEquals("main.do", openedPage());
    }

    @Test
    public void customerWithoutBasicResumeSeesTheEmptyView() throws Exception {
        // Customer 1000000002 gets counters but no custmade jobs, so the empty layout replaces the
        // list while the counts still render.
        View view = place("1000000002");
        assertEquals(View.VISIBLE, view.findViewById(R.id.sub_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.custmade_empty_layout).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.custmade_list_layout).getVisibility());
        assertEquals("1", text(view, R.id.deadline_count));
        assertEquals("맞춤 채용정보 0건", text(view, R.id.custmade_header_title));

        view.findViewById(R.id.custmade_list_button).performClick();
        assertEquals("regionJobsWorknet/jobsCustmadeList.do", openedPage());
        view.findViewById(R.id.custmade_header_settings).performClick();
        assertEquals("indivMemberSrv/custmadeRegist.do", openedPage());
    }

    @Test
    public void eachListEventOpensItsPage() {
        // Each pair is an event extra and the menuLinkUrl it must open. The pairs are sent one
        // broadcast at a time, in order.
        String[][] events = {
                {"custmadeSettings", "indivMemberSrv/custmadeRegist.do"},
                {"custmadeMore", "regionJobsWorknet/jobsCustmadeList.do"},
                {"jobApplication", "applyMng/helpJob/helpJobList.do?relSystemCd=2"},
                {"resumeReading", "resumeMng/resumeRead/resumeReadCmpList.do"},
                {"offer", "applyMng/offerJob/offerJobList.do"},
                {"deadline", "myZzim/jobs/zzimListView.do"},
                {"custmadeClickItem", "regionJobsWorknet/jobDetailView.do?srchWantedAuthNo=K1&srchInfotypeNm=VALIDATION"},
        };
        for (String[] event : events) {
            // Broadcasts straight to WorknetWidget with the item-click action, as a tapped list
            // row would, with no views involved.
            Intent click = new Intent(context, WorknetWidget.class)
                    .setAction("kr.go.velrilin.worknet.widget.ACITON_WIDGET_ITEM_CLICK")
                    .putExtra("event", event[0]);
            // Only the job-item event carries its target, in custmadeItemUrl. The other events map
            // to fixed pages.
            if (event[0].equals("custmadeClickItem")) {
                click.putExtra("custmadeItemUrl", event[1]);
            }
            context.sendBroadcast(click);
            // The event name is the assertion message, so a failure tells which event opened the
            // wrong page.
            assertEquals(event[0], event[1], openedPage());
        }
    }
}
