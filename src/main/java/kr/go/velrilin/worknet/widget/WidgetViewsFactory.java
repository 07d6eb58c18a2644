/*
 * Supplies the rows of the widget's collection view from one JSON string. That string comes from
 * the intent's "dataList" extra and stays the same for the factory's lifetime. Each
 * onDataSetChanged reparses it into a fresh WidgetData2, which getCount and getViewAt then read.
 * Row 0 also shows the header with the four counts and a title, the last row shows a "more" block,
 * and other rows show a bottom underline. Clicks are fill-in intents whose "event" extra names the
 * action.
 */
package kr.go.velrilin.worknet.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.util.Logger;

class WidgetViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private WidgetData2 data;
    private Context context;
    private int appWidgetId;
    /**
     * Raw JSON text handed to WidgetData2.parseJson on every reload.
     */
    private String dataList;

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public boolean hasStableIds()
    {
        // Ids are positions (see getItemId), so a row's id changes when the list is reordered.
        return true;
    }

    public WidgetViewsFactory(Context ctx, Intent intent)
    {
        data = new WidgetData2();
        context = ctx;
        // Falls back to 0 when the extra is absent.
        appWidgetId = intent.getIntExtra("appWidgetId", 0);
        dataList = intent.getStringExtra("dataList");
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onCreate()
    {
        Logger.debug("WidgetFactory", "[onCreate]");
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onDataSetChanged()
    {
        Logger.debug("WidgetFactory", "[onDataSetChanged]");
        reloadData();
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public void onDestroy()
    {
        Logger.debug("WidgetFactory", "[onDestroy]");
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public int getCount()
    {
        // Stays 0 until reloadData has run, because the constructor starts with an empty
        // WidgetData2.
        return data.getJobs().size();
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    @SuppressLint({"StringFormatInvalid"})
    public RemoteViews getViewAt(int position)
    {
        // Every row uses the same layout, which matches getViewTypeCount returning 1.
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.worknet_widget_list_item);

        Intent intent = new Intent();
        // All optional blocks are hidden first, and each branch below turns on only the blocks its
        // position needs.
        rv.setViewVisibility(R.id.my_info_layout, View.GONE);
        rv.setViewVisibility(R.id.list_underline, View.GONE);
        rv.setViewVisibility(R.id.custmade_title_layout, View.GONE);
        rv.setViewVisibility(R.id.custmade_more_layout, View.GONE);

        // With a single job, position 0 is also the last row, but this branch wins, so no "more"
        // block is shown.
        if(position == 0)
        {
            rv.setViewVisibility(R.id.my_info_layout, View.VISIBLE);
            rv.setViewVisibility(R.id.list_underline, View.VISIBLE);
            rv.setViewVisibility(R.id.custmade_title_layout, View.VISIBLE);

            rv.setOnClickFillInIntent(R.id.job_application_layout, new Intent().putExtra("event", "jobApplication"));
            rv.setOnClickFillInIntent(R.id.resume_reading_layout, new Intent().putExtra("event", "resumeReading"));
            rv.setOnClickFillInIntent(R.id.offer_layout, new Intent().putExtra("event", "offer"));
            rv.setOnClickFillInIntent(R.id.deadline_layout, new Intent().putExtra("event", "deadline"));

            rv.setTextViewText(R.id.job_application_count, data.getJobApplicationCount());
            rv.setTextViewText(R.id.resume_reading_count, data.getResumeReadingCount());
            rv.setTextViewText(R.id.offer_count, data.getOfferCount());
            rv.setTextViewText(R.id.deadline_count, data.getDeadlineCount());

            // The total count is formatted into the string resource, and Html.fromHtml applies any
            // HTML in the resource text.
            String customeTitle = String.format(context.getString(R.string.widget_custmade_title_text), data.getTotalEmpInfoCount());
            intent.putExtra("event", "custmadeSettings");
            rv.setOnClickFillInIntent(R.id.custmade_header_settings, intent);
            rv.setTextViewText(R.id.custmade_header_title, Html.fromHtml(customeTitle));
        }
        else if (position == data.getJobs().size() - 1)
        {
            // Reuses the shared intent object, which only the header or the last row ever fills.
            intent.putExtra("event", "custmadeMore");
            rv.setViewVisibility(R.id.custmade_more_layout, View.VISIBLE);
            rv.setOnClickFillInIntent(R.id.custmade_more_layout, intent);
        }
        else
        {
            // Middle rows, neither first nor last, get the bottom underline instead of the header
            // or "more" block.
            rv.setViewVisibility(R.id.list_underline_bottom, View.VISIBLE);
        }

        // The title arguments are the bracketed corpStyle and the company name.
        String listItemTitle = String.format(context.getString(R.string.widget_list_item_title), data.getJobs().get(position).getCorpStyle(), data.getJobs().get(position).getCompanyName());
        rv.setTextViewText(R.id.custmade_list_item_title, Html.fromHtml(listItemTitle));
        rv.setTextViewText(R.id.custmade_list_item_contents, data.getJobs().get(position).getTitle());
        rv.setTextViewText(R.id.custmade_list_item_date, data.getJobs().get(position).getCloseDate());

        // Every row, including the header and last rows, gets an item click; the URL may be ""
        // when the row had no detail link.
        Intent custmadeIntent = new Intent();
        custmadeIntent.putExtra("event", "custmadeClickItem");
        custmadeIntent.putExtra("custmadeItemUrl", data.getJobs().get(position).getDetailUrl());
        rv.setOnClickFillInIntent(R.id.custmade_list_layout, custmadeIntent);

        return rv;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public RemoteViews getLoadingView()
    {
        // Returning null lets the framework use its default loading view.
        return null;
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public int getViewTypeCount()
    {
        return 1;
    }

    private void reloadData()
    {
        data.clear();
        // parseJson returns a new object, so the result must be assigned; calling it without the
        // assignment would leave the cleared data in place.
        data = new WidgetData2().parseJson(dataList);
    }

    @Override // android.widget.RemoteViewsService.RemoteViewsFactory
    public long getItemId(int position)
    {
        return position;
    }
}
