/*
 * A bound service that exposes IReportServiceInterface so another app can read the SDK version and
 * send numbered commands. Each remote call first rejects a null ReportData, then checks the
 * caller. One of the calling UID's packages must have a name digest equal to SHA1_ARM_PACKAGE and
 * exactly one signing certificate whose digest equals ConstantBytes.tableBytes. If the check
 * fails, the service asks to stop and throws SecurityException. Depending on the number, a command
 * can change debug settings, run a prepare-then-report pass, or end the whole process.
 */
package com.telsarix.enginesdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;

import java.util.Arrays;

public class ReportService extends Service {

    private static final String TAG = "ReportService";

    /**
     * Compared with the digest of a calling package name; a package is accepted only when its name
     * digest equals these 20 bytes.
     */
    private static final byte SHA1_ARM_PACKAGE[] = {
            0x1D, 0x03, 0x28, 0x40,
            (byte) 0x8E, (byte) 0xA7, 0x2F, (byte) 0xA3,
            0x75, (byte) 0xF1, (byte) 0x83, 0x62,
            (byte) 0x82, (byte) 0xFB, 0x2A, (byte) 0x84,
            0x12, (byte) 0xD6, (byte) 0xAC, (byte) 0xDD,
    };



    /**
     * The stub's methods run on binder threads, and getCallingUid identifies the remote caller
     * only during such a call.
     */
    private final IReportServiceInterface.Stub remoteInterface = new IReportServiceInterface.Stub() {

        @Override
        public String getSDKVersion(ReportData reportData) {
            // The null check runs before the caller check, so any caller that sends null gets
            // IllegalArgumentException without stopping the service.
            if (reportData == null) {
                throw new IllegalArgumentException();
            }
            if (!isCallerTrusted()) {
                ReportService.this.stopSelf();
                throw new SecurityException();
            }

            return SDKManager.getVersion();
        }

        @Override
        public int doCommand(int cmdType, ReportData reportData) {
            if (reportData == null) {
                throw new IllegalArgumentException();
            }
            if (!isCallerTrusted()) {
                ReportService.this.stopSelf();
                throw new SecurityException();
            }
            SDKLogger.normalLog(TAG, "request ( " + cmdType + " ) by (" + reportData.issuer + " )");

            int ret = 0;

            // Commands 0, 3 and 6 return 0 and unknown numbers return RET_NOT_SUPPORTED. Command 7
            // returns the report result, and commands 1, 4, 5 and 8 end the process.
            switch (cmdType) {
                // These commands need no action.
                case 0:
                case 3:
                case 6:
                    break;

                case 1:
                case 4:
                case 5:
                    // Debug priority is reset first because terminate exits the process. The
                    // result log and return below then never run, and the caller sees the remote
                    // process die.
                    SDKManager.initDebugPriority(ReportService.this);
                    terminate(cmdType, reportData);
                    break;

                case 2:
                    SDKManager.setDebugMode(ReportService.this);
                    break;

                case 7:
                    ret = prepareAndReport(reportData);
                    break;

                case 8:
                    terminate(cmdType, reportData);
                    break;

                default: {
                    ret = SDKResultCode.RET_NOT_SUPPORTED;
                }
            }

            SDKLogger.normalLog(TAG, "request ( " + cmdType + " ), result (" + ret + " )");
            return ret;
        }

        // Both conditions must hold: the package-name digest and exactly one signature with the
        // expected digest. Any exception, such as a package that cannot be found, yields false.
        @SuppressLint("PackageManagerGetSignatures")
        private boolean isCallerTrusted() {
            ApplicationInfo ai = findCallingApp();
            if (ai == null) {
                return false;
            }

            try {
                if (!Arrays.equals(com.telsarix.crypto.Digests.digest(ai.packageName), SHA1_ARM_PACKAGE)) {
                    return false;
                }

                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(ai.packageName, PackageManager.GET_SIGNATURES);
                Signature[] arrSign = pi.signatures;
                if (arrSign.length != 1) {
                    return false;
                }

                return Arrays.equals(com.telsarix.crypto.Digests.digest(arrSign[0].toByteArray()), ConstantBytes.tableBytes);
            } catch (Throwable ex) {
            }
            return false;
        }

        private ApplicationInfo findCallingApp() {
            // Asks for the calling UID's packages on each call, so an app installed after onCreate
            // is found. With a shared UID, the package whose name digest matches is taken.
            String[] packages = getPackageManager().getPackagesForUid(getCallingUid());
            // A null package list, as for an unknown UID, is treated as empty, so the result is
            // null.
            for (String packageName : packages != null ? packages : new String[0]) {
                try {
                    if (Arrays.equals(com.telsarix.crypto.Digests.digest(packageName), SHA1_ARM_PACKAGE)) {
                        return getPackageManager().getApplicationInfo(packageName, 0);
                    }
                } catch (Throwable ex) {
                }
            }
            return null;
        }

        // System.exit ends the whole app process, not only this service, so the call never returns
        // to the binder caller.
        private void terminate(int cmdType, ReportData reportData) {
            SDKLogger.normalLog(TAG, "AhnReport Mobile requests to terminate by( " + cmdType + ", " + reportData.issueID + " )");
            ReportService.this.stopSelf();
            System.runFinalization();
            System.exit(0);
        }

        // A negative result from the prepare step is returned as is and skips the report.
        // Otherwise the reportSync result is returned.
        private int prepareAndReport(ReportData reportData) {
            int ret;

            ret = SDKManager.prepareReportSync(ReportService.this);

            if (ret < 0) {
                return ret;
            }

            ret = SDKManager.reportSync(ReportService.this, reportData, 1);

            return ret;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        SDKCommandLog cl = new SDKCommandLog(SDKCommandLog.MODULE_ID_MGR, false, SDKCommand.MANAGER.REPORT_SERVICE_CREATE);

        try {
            cl.printStart();
            // The file name is joined to the directory with no separator added, so the directory
            // string must end with one.
            SDKLogger.initialize(SDKManager.getNormalLogDirectory(this) + "all.log");

            cl.printDone(0);
        } catch (Throwable t) {
            cl.printThrowable(t);
            // Rethrown after logging so service creation fails.
            throw t;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return remoteInterface;
    }

}
