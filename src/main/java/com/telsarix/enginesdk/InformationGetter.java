/*
 * Builds plain-text diagnostic reports as strings: a device and application summary, a listing of
 * installed applications with whether each package file is present, and `ls -l` output for each
 * directory on the PATH variable. The PATH listing passes each command to getShellCmdResult. That
 * method runs the command as a separate process and returns its standard output, prefixed by the
 * command in brackets. All four methods are static and share no state. A null context or null
 * command gives back null instead of a report.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telsarix.enginesdk.update.EngineManagerWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class InformationGetter {
	
	/**
	 * Returns null when context is null or when the package manager cannot find this app's own
	 * package. Otherwise it returns a device section followed by an application section, with
	 * every entry starting on a new line with " - ".
	 */
	protected static String getAppInfo(Context context) {
		if(context == null) {
			return null;
		}
		
		PackageManager pManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// The installer name can be null, for example for an app installed outside a store, and
		// concatenation then prints it as "null".
		String installMarket = pManager.getInstallerPackageName(packageName);

		// Application 정보
		StringBuilder appInfo = new StringBuilder();
		// Concatenating with "" turns whatever getApplicationAbi returns, including null, into its
		// text form before it is appended.
		String appAbi = "" + EngineManagerWrapper.getApplicationAbi();
		try {
			PackageInfo packageInfo = pManager.getPackageInfo(context.getPackageName(), 0);

			appInfo.append("[DEVICE INFORMATION]");
			appInfo.append("\n - OS_VERSION: " + Build.VERSION.RELEASE);
			appInfo.append("\n - API_LEVEL: " + Build.VERSION.SDK_INT);
			appInfo.append("\n - API_LEVEL: " + Build.VERSION.SDK_INT);
			appInfo.append("\n - DEVICE_MODEL: " + Build.MANUFACTURER + " " + Build.MODEL);
			appInfo.append("\n - FIRMWARE_STRING: " + Build.FINGERPRINT);
			// Each size is divided by 1024 twice before being labelled MB, so 3,221,225,472 prints
			// as 3072.
			appInfo.append("\n - INTERNAL_MEMORY_SIZE: " + SDKUtils.getAvailableInternalSize()/1024/1024
					+ "(MB) FREE / " + SDKUtils.getTotalInternalSize()/1024/1024 + "(MB) TOTAL");
			appInfo.append("\n - EXTERNAL_MEMORY_SIZE: " + SDKUtils.getAvailableExternalSize()/1024/1024
					+ "(MB) FREE / " + SDKUtils.getTotalExternalSize()/1024/1024 + "(MB) TOTAL");

			appInfo.append("\n[APPLICATION INFORMATION]");
			appInfo.append("\n - PACKAGE_NAME: " + packageName);
			appInfo.append("\n - APPLICATION_VERSION: " + packageInfo.versionName + " (versionCode " + packageInfo.versionCode + ")");
			appInfo.append("\n - INSTALL_MARKET: " + installMarket);
			appInfo.append("\n - APPLICATION_ABI: " + appAbi);
			appInfo.append("\n - CPU_ABI:");
			String[] cpuAbi = SDKUtils.getDeviceSupportedABIs(context);

			// Each ABI is appended after a single space, for example " arm64-v8a armeabi-v7a". A
			// null or empty array appends the ERROR marker instead.
			if(cpuAbi != null && cpuAbi.length > 0) {
				for (String abi: cpuAbi) {
					appInfo.append(" " + abi);
				}
			} else {
				appInfo.append("ERROR");
			}

		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}

		return appInfo.toString();
	}

	/**
	 * Writes two lines per package the package manager returns: the label with the package name,
	 * then the public source path and whether that file exists right now. Returns null for a null
	 * context.
	 */
	protected static String getApplicationList(Context context) {
        StringBuilder appList = new StringBuilder();

        if(context == null) {
            return null;
        }

        // The GET_UNINSTALLED_PACKAGES flag also returns packages that were removed with their
        // data kept, so a listed source path may not exist on disk.
        List<ApplicationInfo> applicationInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        appList.append("[getInstalledApplications]\n");
        for (ApplicationInfo info : applicationInfoList) {
            appList.append(context.getPackageManager().getApplicationLabel(info) + "(" + info.packageName + ")\n");
            appList.append(info.publicSourceDir + ", isExist: " + new File(info.publicSourceDir).exists() + "\n");
        }
        return appList.toString();
	}
	
	/**
	 * Splits PATH on colons and joins the listing of every entry. An IOException from any single
	 * command propagates, and the output already gathered is lost.
	 */
	protected static String getFileListInEnvPaths() throws IOException {
		String env = System.getenv("PATH");
		String[] pathes = env.split(":");
		StringBuilder fileListInfo = new StringBuilder();
		for(String path: pathes) {
			String cmd = "ls -l " + path;
			fileListInfo.append(getShellCmdResult(cmd));
		}
		return fileListInfo.toString();
	}
	
	/**
	 * Runtime.exec splits cmd on whitespace and runs it without a shell, so pipes and redirection
	 * are not interpreted. Only standard output is read, line by line until end of stream. Returns
	 * null for a null cmd.
	 */
	protected static String getShellCmdResult(String cmd) throws IOException {
		StringBuilder result = new StringBuilder();
		
		if(cmd == null) {
			return null;
		}
		InputStream is = null;
		InputStreamReader ir = null;
		BufferedReader br = null;
		Process process = null;
		try {
			String line;
			process = Runtime.getRuntime().exec(cmd);
			is = process.getInputStream();
			ir = new InputStreamReader(is);
			br = new BufferedReader(ir);
			result.append("[" + cmd + "]\n");
			// readLine blocks until the process writes a line or closes its output.
			while ((line = br.readLine()) != null) {
				result.append(line + "\n");
			}
		} finally {
			// Cleanup runs whether reading succeeded or threw. Close errors are ignored so every
			// close is attempted, and the process is destroyed last.
			if(is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
			
			if(ir != null) {
				try {
					ir.close();
				} catch (Exception ignored) {
				}
			}
			
			if(br != null) {
				try {
					br.close();
				} catch (Exception ignored) {
				}
			}

			if(process != null) {
				process.destroy();
			}
		}
		return result.toString();
	}
}
