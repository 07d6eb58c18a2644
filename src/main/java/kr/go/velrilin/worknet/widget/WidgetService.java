/*
 * Gives the widget's list view a WidgetViewsFactory built from the application context and the
 * intent carrying widget id and cached JSON.
 */
package kr.go.velrilin.worknet.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * 위젯 목록 View 생성 서비스
 */
public class WidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetViewsFactory(this.getApplicationContext(), intent);
    }
}
