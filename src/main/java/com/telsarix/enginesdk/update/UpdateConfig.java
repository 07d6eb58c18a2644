package com.telsarix.enginesdk.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Configuration class to update.
 * 
 * Instantiate Builder class, allows you to configure the necessary values and creates UpdateConfig instance.
 */
public class UpdateConfig {
	int sdkVersion;
	String installDir;
	String abi;

	Context context;
	int countryCode;
	int networkOpt;
	boolean writableSd;
	String clientId;
	int serialEnc;
	boolean stableOnly;		// false = current DAT, true = stable DAT
	boolean iltOn;				// Set by the update task.
	boolean earlyAdopter;		// Set by the update task.
	boolean earlyAdopterOpt;	// true = early adopter, false = no early adopter
	int selectServer;			// server select option
	String serverUrl;			// update server url

	/**
	 * Leaves context null, so the update task cannot be constructed from this config.
	 */
	UpdateConfig() {
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.stableOnly = true;
		this.earlyAdopterOpt = false;
		this.earlyAdopter = false;
		this.iltOn = false;
		this.selectServer = 1;
		this.serverUrl = null;
	}

	UpdateConfig(final UpdateConfig.Builder builder) {
		// Always taken from the running device, never from the builder.
		this.sdkVersion = Build.VERSION.SDK_INT;
		this.context = builder.context;
		this.countryCode = builder.countryCode;
		this.networkOpt = builder.networkOpt;

		// Resolved once when the config is built.
		this.abi = EngineManagerWrapper.getAbi();

		// set install directory
		this.installDir = builder.context.getFilesDir() + File.separator + "telsarix" + File.separator;

		PackageManager pm = context.getPackageManager();
		// Checked only once, at build time; a later grant or revoke is not seen.
		this.writableSd = (pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
		this.clientId = builder.clientId;
		this.serialEnc = builder.serialEnc;
		this.stableOnly = builder.stableOnly;
		this.earlyAdopterOpt = builder.earlyAdopterOpt;
		this.selectServer = builder.selectServer;
		this.serverUrl = builder.serverUrl;
	}

	@Override
	public String toString() {
		return super.toString() + ", country code: " + countryCode + ", network opt: " + networkOpt
				+ ", abi: " + abi + ", writable sd: " + writableSd + ", client id: " + clientId
				+ ", serial enc: " + serialEnc + ", ILT on/off: " + iltOn + ", stable opt: " + stableOnly
				+ ", early adopter opt: " + earlyAdopterOpt + ", early adopter: " + earlyAdopter
				+ ", select server: " + selectServer + ", update server url: " + serverUrl;
	}

	public Context getContext() {
		return context;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public int getNetworkOpt() {
		return networkOpt;
	}

	protected int getSdkVersion() {
		return sdkVersion;
	}

	protected String getInstallDir() {
		return installDir;
	}

	protected String getAbi() {
		return abi;
	}

	public String getClientId() {
		return clientId;
	}

	public int getSerialEnc() {
		return serialEnc;
	}

	public boolean isStableOnly() {
		return stableOnly;
	}

	public boolean isEarlyAdopterOpt() {
		return earlyAdopterOpt;
	}

	public boolean isIltOn() {
		return iltOn;
	}

	public boolean isEarlyAdopter() {
		return earlyAdopter;
	}

	public int getSelectServer() {
		return selectServer;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	protected void setIltOn(boolean iltOn) {
		this.iltOn = iltOn;
	}

	protected void setEarlyAdopter(boolean earlyAdopter) {
		this.earlyAdopter = earlyAdopter;
	}

	/**
	 * Builder class for building the configuration for update.
	 */
	public static final class Builder {
		private static int defaultTimeout = 40;
		private Context context;
		private int countryCode;
		private int networkOpt;
		private String clientId;
		private int serialEnc;
		private boolean stableOnly;
		private boolean earlyAdopterOpt;
		private int selectServer;
		private String serverUrl;

		public Builder(Context context) {
			// With 1, a network state change to 0 stops a running update.
			this.networkOpt = 1;
			this.serialEnc = 0;
			this.clientId = "";
			// While stableOnly stays true, early adopter never applies, whatever earlyAdopterOpt
			// holds.
			this.stableOnly = true;
			this.earlyAdopterOpt = false;
			// Passed through to the config unchanged.
			this.selectServer = 1;
			this.serverUrl = null;

			this.context = context;
		}

		/**
		 * Set the user's country code.
		 * 
		 * @param countryCode
		 *            Country code
		 * @return builder object
		 */
		public Builder setCountryCode(int countryCode) {
			this.countryCode = countryCode;
			return this;
		}

		/**
		 * Set update option of network.
		 * 
		 * @param networkOpt
		 * @return builder object
		 */
		public Builder setNetworkOpt(int networkOpt) {
			this.networkOpt = networkOpt;
			return this;
		}

		/**
		 * Set whether to use stable DAT or current DAT.
		 *
		 * <pre>
		 *  Set that stable or not : true (default)
		 *  Current subscription : false
		 * </pre>
		 *
		 * @param stableOnly
		 * @return builder object
		 */
		public Builder setStableOnly(boolean stableOnly) {
			this.stableOnly = stableOnly;
			return this;
		}

		/**
		 * Build configuration.
		 * 
		 * @return UpdateConfig
		 */
		public UpdateConfig build() {
			// The context must not be null; the config reads its files dir and package manager.
			return new UpdateConfig(this);
		}
	}
}
