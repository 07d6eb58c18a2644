/*
 * Cordova plugin that lets JavaScript check, install, start and stop the V3 engine through
 * V3Manager, a wrapper around V3MobileClient. When the V3 app is missing, checkSecure and
 * installV3 open the store and park the callback in pendingAction and pendingCallback. onResume,
 * which runs when the user comes back, answers that parked callback and then clears both fields.
 * Only one callback can be parked at a time: a newer request answers the older one with the error
 * "CANCEL". onDestroy stops the engine if it is still connected.
 */
package kr.go.velrilin.worknet.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.telsarix.v3mobileplus.interfaces.ItemsListener;
import com.telsarix.v3mobileplus.interfaces.ResultItem;
import com.telsarix.v3mobileplus.interfaces.StatusListener;
import com.telsarix.v3mobileplus.interfaces.V3MobileClient;

import java.util.List;

import kr.go.velrilin.worknet.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class WorknetSecurePlugin extends CordovaPlugin {
    /**
     * Set only while a store visit started by checkSecure or installV3 is waiting for onResume.
     */
    private String pendingAction;
    private CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Activity activity = cordova.getActivity();

        if(activity == null) {
            // Without an activity there is no context, so the action fails at once with an error
            // message.
            callbackContext.error("activity 가 없습니다.");
            return true;
        }

        Context context = activity.getApplicationContext();

        // When V3 is installed the answer is immediate, and getStatusMessage may start the engine.
        if (TextUtils.equals(action, "checkSecure")) {
            V3Manager v3 = new V3Manager(context);

            if(!v3.isInstalled()) {
                if(pendingCallback != null) {
                    pendingCallback.error("CANCEL");
                }

                pendingAction = action;
                pendingCallback = callbackContext;

                v3.openStore();
                return true;
            }

            String msg = getStatusMessage(v3);

            callbackContext.success(msg);

            return true;
        } else if(TextUtils.equals(action, "checkV3")) {
            V3Manager v3 = new V3Manager(context);
            // The reply is "NOT" when V3 is not installed, "OFF" when it is installed but not
            // connected, and "ON" when connected. This action never starts the engine.
            String status = "NOT";

            if(v3.isInstalled()) {
                status = "OFF";

                if(v3.isEngineActive()) {
                    status = "ON";
                }
            }

            callbackContext.success(status);
            return true;
        } else if(TextUtils.equals(action, "installV3")) {
            V3Manager v3 = new V3Manager(context);

            if(!v3.isInstalled()) {
                if(pendingCallback != null) {
                    pendingCallback.error("CANCEL");
                }

                pendingAction = action;
                pendingCallback = callbackContext;

                v3.openStore();
            } else {
                // An installed V3 answers "INSTALLED" here, while the reply after a store visit,
                // sent from onResume, is "INSTALL" or "NOT".
                callbackContext.success("INSTALLED");
            }

            return true;
        } else if(TextUtils.equals(action, "startV3")) {
            V3Manager v3 = new V3Manager(context);

            // The status is taken before startEngine runs, so an installed but unconnected engine
            // replies "OFF" even if the start then succeeds. startEngine is called even when V3 is
            // not installed.
            String status = "NOT";

            if(v3.isInstalled()) {
                status = "OFF";

                if (v3.isEngineActive()) {
                    status = "ON";
                }
            }

            // start V3;
            v3.startEngine();

            callbackContext.success(status);
            return true;
        } else if(TextUtils.equals(action, "stopV3")) {
            V3Manager v3 = new V3Manager(context);

            // Stopping is skipped when the engine is not connected, and success is sent in both
            // cases.
            if(v3.isEngineActive()) {
                v3.stopEngine();
            }

            callbackContext.success();
            return true;
        }

        // Unknown actions fall through to CordovaPlugin's default handling.
        return super.execute(action, args, callbackContext);
    }

    /**
     * Returns "OK" without connecting when the engine is already active; otherwise it starts the
     * engine and maps the returned code. For example, 103 gives "ERR_NOT_CONNECTABLE", an unlisted
     * 150 gives "ERR_UNKNOWN_150", and the -1 that startEngine returns without a client gives
     * "ERR_FAILURE".
     */
    private String getStatusMessage(V3Manager v3) {
        String msg = "";


        // 현재 엔진서비스가 연결되 있다면 성공
        if(v3.isEngineActive()) {
            msg = "OK";
        } else {
            // 엔진 연결
            int state = v3.startEngine();

            switch (state) {
                case 0:
                    msg = "OK";
                    break;
                case 101:
                    msg = "ERR_NOT_INSTALLED";
                    break;
                case 102:
                    msg = "ERR_NEW_VERSION";
                    break;
                case 103:
                    msg = "ERR_NOT_CONNECTABLE";
                    break;
                case 104:
                    msg = "ERR_INVALIED_LICENSEKEY";
                    break;
                case 105:
                    msg = "ERR_ASSET_APK";
                    break;
                case 106:
                    msg = "ERR_ALREADY_NEW_INSTALLED";
                    break;
                case 201:
                    msg = "ERR_V3M_NOT_FOUND";
                    break;
                case 202:
                    msg = "ERR_V3M_NOT_CHECK";
                    break;
                case 203:
                    msg = "ERR_V3M_NOT_SIGNING";
                    break;
                case -1:
                    msg = "ERR_FAILURE";
                    break;
                default:
                    msg = "ERR_UNKNOWN_" + state;
            }
        }

        return msg;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        // A parked callback is answered only if the activity still exists. Otherwise the fields
        // are cleared below and that callback never gets a reply.
        if(pendingCallback != null && !TextUtils.isEmpty(pendingAction)) {

            Activity activity = cordova.getActivity();

            if(activity != null) {
                Context context = activity.getApplicationContext();

                V3Manager v3 = new V3Manager(context);

                String msg = "";

                // checkSecure re-runs the full status check, which may start the engine; installV3
                // only reports whether the app is now installed.
                if(TextUtils.equals(pendingAction, "checkSecure")) {
                    msg = getStatusMessage(v3);
                } else {
                    msg = (v3.isInstalled())?"INSTALL":"NOT";
                }

                pendingCallback.success(msg);
            }
        }

        // Cleared on every resume, so a resume that follows no store visit leaves nothing behind.
        pendingAction = null;
        pendingCallback = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(cordova != null) {
            Activity activity = cordova.getActivity();

            if(activity != null) {
                Context context = activity.getApplicationContext();

                V3Manager v3 = new V3Manager(context);

                // stop V3;
                if(v3.isEngineActive()) {
                    v3.stopEngine();
                }
            }
        }
    }

    // V3 Manager;
    public static class V3Manager implements ItemsListener, StatusListener {
        private V3MobileClient engine;

        public V3Manager(Context context) {
            engine = V3MobileClient.getInstance(context.getApplicationContext());

            // Each new manager adds itself as both status and item listener. stopEngine later
            // removes the item listener; nothing here removes the status listener.
            engine.addStatusListener(this);
            engine.addItemListener(this);
        }

        /**
         * Check V3 package.
         */
        public boolean isInstalled() {
            return engine != null && engine.isAppInstalled();
        }

        public int openStore() {
            if(engine == null) {
                return -1;
            }

            return engine.openStore();
        }

        /**
         * Check whether the V3 engine is connected.
         */
        public boolean isEngineActive() {
            return engine != null && engine.isConnected("YOUR_V3_LICENSE_KEY");
        }

        /**
         * Start V3 engine manually.
         */
        public int startEngine() {
            if(engine == null) {
                return -1;
            }

            // Sends a report and sets intro type 1 before connecting with mode 1. The connect code
            // is returned, or -1 when there is no client.
            engine.sendReport();
            engine.setIntroType(1);

            return engine.connect(1, "YOUR_V3_LICENSE_KEY");
        }

        /**
         * Stop V3 engine manually.
         */
        public int stopEngine() {
            int result = -1;

            if(engine != null) {
                // Stopping uses connect with mode 2 and then removes this manager's item listener;
                // -1 is returned when there is no client.
                result = engine.connect(2, "YOUR_V3_LICENSE_KEY");
                engine.removeItemListener(this);
            }

            return result;
        }

        /**
         * These empty callbacks are required by ItemsListener and StatusListener; package,
         * connection and item events are not acted on.
         */
        @Override
        public void onPackageAdded() {
        }

        /**
         * Shows a dialog only when isNeedDownload is true. The dialog cannot be dismissed:
         * proceeding opens the store again, and cancelling ends the whole process with
         * System.exit(0). The manager's context must be able to host a dialog, such as an
         * activity.
         */
        @Override
        public void onStateChanged(boolean isNeedDownload) {
            // The dialog is built on WorknetPluginManager's context, not the context this manager
            // was created with.
            Context context = WorknetPluginManager.getInstance().getContext();

            AlertDialog.Builder b = new AlertDialog.Builder(context);

            if (isNeedDownload) {
                b.setMessage(R.string.notification_confirm_V3_patch_check);
                b.setCancelable(false);

                b.setPositiveButton(R.string.notification_confirm_V3_proceed, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        engine.openStore();
                    }
                });

                b.setNegativeButton(R.string.notification_confirm_V3_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                });

                b.create().show();
            }
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onItems(List<ResultItem> resultItems) {
        }
    }
}
