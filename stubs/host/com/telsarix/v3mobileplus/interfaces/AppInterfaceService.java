// Stand-in for the companion antivirus app's interface service: another app, installed into Robolectric's package manager.
package com.telsarix.v3mobileplus.interfaces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import org.robolectric.Robolectric;

import java.util.ArrayList;

/**
 * The companion's side of the client's Binder protocol. It keeps the callers' callbacks and intro
 * options and sends its detection list (empty: it scans nothing) to each callback it registers.
 * It holds no licence list, so every command is refused with 104 (invalid licence key).
 */
public class AppInterfaceService extends Service {
    public static final String PACKAGE = "com.telsarix.v3mobileplus";

    private final RemoteCallbackList<RemoteCallBack> callbacks = new RemoteCallbackList<>();
    private final Bundle options = new Bundle();
    private final ArrayList<ResultItem> items = new ArrayList<>();

    private final V3MobilePlusCommand.CommandStub command = new V3MobilePlusCommand.CommandStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public String executeCommand(String authKey, int mode, String callerPackage, String token) {
            return "1|104";
        }

        @Override
        public String executeCommandWithExtra(String authKey, int mode, String callerPackage, String token, String version) {
            return executeCommand(authKey, mode, callerPackage, token);
        }

        @Override
        public boolean registerCallback(RemoteCallBack callback) throws RemoteException {
            if (callback == null || !callbacks.register(callback)) return false;
            callback.onItems(items);
            return true;
        }

        @Override
        public boolean unregisterCallback(RemoteCallBack callback) {
            return callback != null && callbacks.unregister(callback);
        }

        @Override
        public void syncBundle(Bundle option) {
            if (option != null) options.putAll(option);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return command;
    }

    /** Installs the companion (unsigned: no certificate is made) and routes binds of its service here. */
    public static void install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        ServiceInfo service = new ServiceInfo();
        service.packageName = PACKAGE;
        service.name = AppInterfaceService.class.getName();
        service.exported = true;
        service.applicationInfo = info.applicationInfo;
        info.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);

        ComponentName component = new ComponentName(PACKAGE, service.name);
        Intent bind = new Intent().setComponent(component);
        IBinder binder = Robolectric.setupService(AppInterfaceService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
    }
}
