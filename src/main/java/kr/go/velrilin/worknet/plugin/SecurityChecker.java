/*
 * Drives the security engine SDK held by WorknetApplication. initialize requests an engine update
 * and starts a repeating root check; when an update completes with new files, it logs the patch
 * state and runs a one-time root check. Both root checks use the same settings except the 60 delay
 * on the repeating one. On detection each logs details, shows a toast, stops the V3 engine through
 * WorknetSecurePlugin.V3Manager and exits the process four seconds later. Each engine is taken
 * from getSDKManager(); if it is absent, the SDK is restored once and the engine is fetched again.
 * The update and root-check setup run inside catches of Throwable, so their failures are printed
 * rather than thrown from initialize.
 */
package kr.go.velrilin.worknet.plugin;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.telsarix.enginesdk.RootChecker;
import com.telsarix.enginesdk.SDKManager;
import com.telsarix.enginesdk.SDKResultCode;
import com.telsarix.enginesdk.Updater;
import com.telsarix.enginesdk.rootcheck.RootCheckCallback;
import com.telsarix.enginesdk.rootcheck.RootCheckElement;
import com.telsarix.enginesdk.rootcheck.RootCheckInfo;
import com.telsarix.enginesdk.update.UpdateConfig;
import com.telsarix.enginesdk.update.UpdateListener;
import com.telsarix.enginesdk.update.UpdateResult;

import java.util.Map;
import java.util.Set;

import kr.go.velrilin.worknet.R;
import kr.go.velrilin.worknet.WorknetApplication;

public class SecurityChecker {
    private static boolean updatePending = false;

    /**
     * Every log tag is this prefix, a colon and a section name, for example "b:UPDATE" or
     * "b:PATCH".
     */
    private static final String TAG = "b";

    /**
     * The update is requested before the periodic check is registered, and the results of both
     * come through their listeners rather than being returned here.
     */
    public static void initialize(WorknetApplication application) {
        runUpdate(application);
        runPeriodicRootCheck(application);
    }

    /**
     * Handler를 Application에 전달합니다.
     *
     * @param application WorknetApplication 객체
     * @param aHandler    전달할 Handler 객체
     */
    public static void unloadSDK(WorknetApplication application, Handler aHandler) {
        application.unloadSDK(aHandler);
    }

    /**
     * 엔진 Patch(업데이트)를 실행합니다.
     *
     * @param application WorknetApplication 객체
     */
    private static void runUpdate(final WorknetApplication application) {
        try {
            // Updater 객체를 얻습니다.
            Updater updater = (Updater) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.UPDATER);

            // Updater 객체가 없다면 다시 로드합니다.
            if (updater == null) {
                // If the updater is still missing after the restore, calling update throws a
                // NullPointerException that the catch below prints, and no update runs for this
                // launch.
                application.restoreSDK();
                updater = (Updater) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.UPDATER);
            }

            // 기본적인 Update 설정 값들을 채워서 Configuration 오브젝트를 생성합니다.
            UpdateConfig config = new UpdateConfig.Builder(application)
                    .setCountryCode(82)
                    .setNetworkOpt(0)
                    .setStableOnly(true)
                    .build();
            // The listener callbacks carry the outcome; the returned value only decides whether
            // updatePending is cleared.
            int retVal = updater.update(
                    config,
                    new UpdateListener() {
                        @Override
                        public void onProgress(
                                int percent,
                                int currentStep,
                                int currentDownCount,
                                int totalDownCount,
                                int currentCopyCount,
                                int totalCopyCount) {
                            WorknetPluginManager.getInstance().getContext();
                            // Progress is only logged; nothing is shown to the user.
                            Log.d(TAG + ":" + "UPDATE", "progress: " + percent + "%");
                            Log.d(TAG + ":" + "UPDATE", "currentStep: " + currentStep);
                            Log.d(TAG + ":" + "UPDATE", "currentDownCount: " + currentDownCount + ", totalDownCount: " + totalDownCount);
                            Log.d(TAG + ":" + "UPDATE", "currentCopyCount: " + currentCopyCount + ", totalDownCount: " + totalCopyCount);
                        }

                        @Override
                        public void onComplete(
                                int resultCode,
                                UpdateResult resultData) {
                            Log.d(TAG + ":" + "UPDATE", "Update done.");

                            // When the SDK reports the update as already done, neither the patch
                            // log nor the one-shot root check runs. The periodic check is then the
                            // only root check for this launch.
                            if (resultCode == SDKResultCode.RET_ALREADY) {
                                Log.d(TAG + ":" + "UPDATE", "Update already done.");
                                return;
                            }

                            // After any other completed update, the patch state is logged and a
                            // one-shot root check starts right away, in addition to the periodic
                            // check started by initialize.
                            SecurityChecker.logPatchStatus(application);
                            SecurityChecker.runOneShotRootCheck(application);
                        }

                        @Override
                        public void onSkipped(
                                int resultCode,
                                UpdateResult resultData) {
                            Log.d(TAG + ":" + "UPDATE", "Update canceled.");
                        }

                        @Override
                        public void onError(
                                int resultCode,
                                UpdateResult resultData) {
                            Log.d(TAG + ":" + "UPDATE", "Update error (" + resultCode + ")");

                            // These two codes reload the SDK through restoreSDK; the update itself
                            // is not retried here.
                            if (resultCode == SDKResultCode.RET_MGR_RESTORE_REQUIRED || resultCode == SDKResultCode.RET_PATCH_REQUIRED) {
                                application.restoreSDK();
                            }
                        }
                    });

            // Only a zero return clears updatePending; any other value leaves it as it was.
            if (retVal == 0) {
                updatePending = false;
            }

        } catch (Throwable e) {
            // SDK errors here, including a missing updater, are only printed, so initialize still
            // goes on to start the periodic check.
            e.printStackTrace();
        }
    }

    /**
     * One-shot Root Checker를 실행 한다.
     *
     * @param application WorknetApplication 객체
     */
    private static void runOneShotRootCheck(final WorknetApplication application) {
        try {
            // RootChecker 객체를 얻습니다.
            RootChecker rootChecker = (RootChecker) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);

            // RootChecker 객체가 없다면 다시 로드합니다.
            if (rootChecker == null) {
                // As in runUpdate, a root checker that is still null makes startCheck throw, and
                // the catch only prints it.
                application.restoreSDK();
                rootChecker = (RootChecker) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);
            }

            // Built like the periodic check, except without the setDelay(60) step.
            int retVal = rootChecker.startCheck(
                    new RootCheckElement.RootCheckElementBuilder(application)
                            .addScope(24)
                            .addFlags(0)
                            .putProperty("detect-selfdebugger", "true")
                            .putProperty("default-scope", "true")
                            .build(),
                    new RootCheckCallback() {
                        @Override
                        public void onResult(int resultCode, RootCheckElement element, RootCheckInfo info) {
                            // A negative result means the check itself failed. It is logged, and
                            // the device is not treated as rooted.
                            if (resultCode < 0) {
                                Log.d(TAG + ":" + "Root Checker One-Shot", "One-shot Root Checker failed: " + resultCode);
                                return;
                            }

                            // An info.getVersion() of 0 is treated as clean. Any other value logs the
                            // details and exits the app.
                            if (info.getVersion() == 0) {
                                Log.d(TAG + ":" + "Root Checker One-Shot", "Device is not vulnerable.");
                            } else {
                                // The rule id, reason mask and optional description are logged so
                                // that a detection can be traced in logcat before the app exits.
                                Log.d(TAG + ":" + "Root Checker One-Shot", "Device is vulnerable!!, rule id: " + info.getVersion());

                                Log.d(TAG + ":" + "Root Checker One-Shot", "Device is vulnerable!!, reason: " + info.getMask());

                                // info.getToken() may be null, so it is logged only when present.
                                if (info.getToken() != null) {
                                    Log.d(TAG + ":" + "Root Checker One-Shot", "Device is vulnerable!!, rule description: " + info.getToken());
                                }
                                // logVersions catches its own errors, so the exit below runs even
                                // if version logging fails.
                                SecurityChecker.logVersions(application);
                                SecurityChecker.logVersions(application);
                                SecurityChecker.showRootingErrorAndExit();
                            }
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

            // A non-zero return from startCheck is only logged; no retry or exit follows.
            if (retVal != 0)
                Log.d(TAG + ":" + "Root Checker One-Shot", "Vulnerable check(OneShot) result: " + retVal);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Interval Root Checker를 실행 한다.
     *
     * @param application WorknetApplication 객체
     */
    private static void runPeriodicRootCheck(final WorknetApplication application) {
        try {
            // RootChecker 객체를 얻습니다.
            RootChecker rootChecker = (RootChecker) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);

            // RootChecker 객체가 없다면 다시 로드합니다.
            if (rootChecker == null) {
                application.restoreSDK();
                rootChecker = (RootChecker) application.getSDKManager().getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);
            }

            // Same builder as the one-shot check, plus setDelay(60). A detection here also ends the app.
            int retVal = rootChecker.startCheck(
                    new RootCheckElement.RootCheckElementBuilder(application)
                            .addScope(24)
                            .addFlags(0)
                            .setDelay(60)
                            .putProperty("detect-selfdebugger", "true")
                            .putProperty("default-scope", "true")
                            .build(),
                    new RootCheckCallback() {
                        @Override
                        public void onResult(int resultCode, RootCheckElement element, RootCheckInfo info) {
                            // As in the one-shot check, a negative result is only logged and never
                            // leads to an exit.
                            if (resultCode < 0) {
                                Log.d(TAG + ":" + "Root Checker Interval", "Interval Root Checker failed: " + resultCode);
                                return;
                            }

                            if (info.getVersion() == 0) {
                                Log.d(TAG + ":" + "Root Checker Interval", "Device is not vulnerable.");

                            } else {
                                Log.d(TAG + ":" + "Root Checker Interval", "Device is vulnerable!!, rule id: " + info.getVersion());

                                Log.d(TAG + ":" + "Root Checker Interval", "Device is vulnerable!!, reason: " + info.getMask());

                                if (info.getToken() != null) {
                                    Log.d(TAG + ":" + "Root Checker Interval", "Device is vulnerable!!, rule description: " + info.getToken());
                                }

                                SecurityChecker.logVersions(application);
                                SecurityChecker.showRootingErrorAndExit();
                            }
                        }

                        @Override
                        public void onComplete() {
                            // Only logs; the check is not restarted here.
                            Log.d(TAG + ":" + "Root Checker Interval", "Interval Root Checker Stopped.");
                        }
                    });

            if (retVal != 0)
                Log.d(TAG + ":" + "Root Checker Interval", "Vulnerable check(Periodic) result: " + retVal);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * SDK 파일별 버전을 로그로 출력합니다.
     *
     * @param application WorknetApplication 객체
     */
    private static void logVersions(final WorknetApplication application) {
        final SDKManager sdkManager = application.getSDKManager();

        try {
            final RootChecker rootChecker = (RootChecker) sdkManager.getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);
            final Updater updater = (Updater) sdkManager.getEngine(SDKManager.ENGINE_ID.UPDATER);

            // Each entry of getVersionAll() becomes one log line with its file name and version;
            // an empty map logs nothing.
            Map<String, String> map = sdkManager.getVersionAll();
            Set<String> keys = map.keySet();

            for (String key : keys) {
                String verString = map.get(key);
                Log.d(TAG + ":" + "VERS", "File Name: " + key + ", Version: " + verString);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 엔진별 Patch 가능 여부를 확인하여 로그로 출력합니다.
     *
     * @param application WorknetApplication 객체
     */
    private static void logPatchStatus(final WorknetApplication application) {
        final SDKManager sdkManager = application.getSDKManager();

        try {
            final RootChecker rootChecker = (RootChecker) sdkManager.getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER);
            final Updater updater = (Updater) sdkManager.getEngine(SDKManager.ENGINE_ID.UPDATER);

            // The three checks run in order inside one try. If the root checker is null, the
            // NullPointerException stops the log there and the updater line is skipped.
            if (sdkManager.isEnginePatchable()) {
                Log.d(TAG + ":" + "PATCH", "MSDK Patch exists.");
            } else {
                Log.d(TAG + ":" + "PATCH", "MSDK Already the latest.");
            }

            if (rootChecker.isEnginePatchable()) {
                Log.d(TAG + ":" + "PATCH", "RootChecker Patch exists.");
            } else {
                Log.d(TAG + ":" + "PATCH", "RootChecker Already the latest.");
            }

            if (updater.isEnginePatchable()) {
                Log.d(TAG + ":" + "PATCH", "Updater Patch exists.");
            } else {
                Log.d(TAG + ":" + "PATCH", "Updater Already the latest.");
            }
        } catch (Throwable e) {
            // Any failure is only printed, so a patch-status error never blocks the one-shot root
            // check that follows in onComplete.
            e.printStackTrace();
        }
    }

    /**
     * 루팅 오류 메시지를 표시하고 V3 엔진을 중지한 뒤,
     * 4초 후 App을 종료합니다.
     */
    private static void showRootingErrorAndExit() {
        WorknetPluginManager pluginManager = WorknetPluginManager.getInstance();

        // The toast uses WorknetPluginManager's context, so that context must be set before any
        // detection reaches this method.
        Toast toast = Toast.makeText(pluginManager.getContext(), R.string.rooting_error_msg, Toast.LENGTH_LONG);
        TextView messageText = toast.getView().findViewById(android.R.id.message);
        // The message view is centered only when the toast's layout contains android.R.id.message.
        if (messageText != null)
            messageText.setGravity(Gravity.CENTER);
        toast.show();

        Context context = pluginManager.getContext();
        // A new V3Manager is created just to stop the engine before the process ends.
        new WorknetSecurePlugin.V3Manager(context).stopEngine();
        // The no-argument Handler binds to the current thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        Handler handler = new Handler();
        // The 4000 ms delay lets the long toast appear before System.exit(0) ends the whole
        // process, including any running root check.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 4000);
    }
}
