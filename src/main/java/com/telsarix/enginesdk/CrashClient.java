/*
 * Packages one crash log file into an encrypted, Base64-encoded payload and posts it as an HTTPS
 * form field, returning a numeric result. sendCrashReport runs the upload on a single-thread
 * executor and waits up to a minute for it. The worker records a command history entry, calls
 * postCrashData, then removes the entry. postCrashData drives the chain: buildCrashData (which
 * uses packPayload, intToBytes and decodePublicKey), then encodeParam, writeRequestBody and
 * readResponse. Each step reports failure by returning null or throwing, and postCrashData turns
 * that into -1.
 */
package com.telsarix.enginesdk;

import android.content.Context;
import android.util.Base64;

import com.telsarix.Crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;

class CrashClient {

	/**
	 * Form field name for the payload; encodeParam URL-encodes it together with the Base64 data.
	 */
	private String formKey = "clientData";

	/**
	 * Future of the upload in progress; set only inside sendCrashReport and cleared in its finally
	 * block.
	 */
	private Future sendTask = null;

	private String crashDirPath = null;
	
	private Context context = null;
	
	CrashClient(String crashDirPath, Context context) {

		this.crashDirPath = crashDirPath;
		
		this.context = context;
	}
	
	/**
	 * Blocks the caller and returns postCrashData's 0 or -1, RET_INVALID_PARAM when no crash
	 * directory was given, or -1 on timeout, interruption or a failure inside the task.
	 */
	public int sendCrashReport() {
		
		if (crashDirPath == null)
		{
			return SDKResultCode.RET_INVALID_PARAM;
		}
		
		try {
			
			ExecutorService es = Executors.newSingleThreadExecutor();
			sendTask = es.submit(new Callable() {
				@Override
				public Object call() {
					return runTask();
				}
				
				public Integer runTask() {
					
					SDKCommandManager.CommandInfo commandInfo = null;
					
					// The command entry is created before the request and removed after
					// postCrashData returns, so the history file lists a pending HTTPS request
					// only while the upload runs.
					commandInfo = SDKCommandManager.createCommand(SDKCommand.UPDATER.SEND_HTTPS_REQUEST, Updater.getCommandHistoryPath(context));
					
					int result = postCrashData();
					
					SDKCommandManager.removeCommand(commandInfo);
					
					return result;
				}
				
			});
			// shutdown stops new submissions but lets the submitted task run to completion, so the
			// worker thread ends once the upload finishes.
			es.shutdown();

			// 10*6*1000 = 60,000 ms; a TimeoutException lands in the catch below and the method
			// returns -1.
			return (Integer) sendTask.get(10*6*1000, TimeUnit.MILLISECONDS);
			 
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			sendTask = null;
		}

		
		return -1;
	}
	
	/**
	 * Returns 0 once a 200 response has been read, and -1 if the payload can't be built or any
	 * step throws.
	 */
	private int postCrashData()
	{
		SDKLogger.debugLog("SuarezCrashClient", "suarez sendRequest function start.");
		
		HttpsURLConnection conn = null;
		
		try {
		
			String crashReportData = buildCrashData();
			if (crashReportData == null)
			{
				SDKLogger.normalLog("SuarezCrashClient", "suarez crash data generation failed");
				return -1;
			}
			
			SDKLogger.debugLog("SuarezCrashClient", "suarez crash data generation success");
			
			URL targetURL = new URL("https://crashreport.example/collect.jsp");
			conn = (HttpsURLConnection) targetURL.openConnection();
			if (conn == null)
			{
				return 0;
			}
			
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setConnectTimeout(30*1000);
			conn.setReadTimeout(30*1000);
			conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			// Base64 output may contain '+', '/' and '='; URL-encoding them keeps a '+' from being
			// decoded as a space in the form body.
			String params = encodeParam(formKey, crashReportData);
			
			writeRequestBody(conn, params);
			
			// A non-200 status makes readResponse throw ConnectException, which the catch turns
			// into -1; the body itself is only logged.
			String response = readResponse(conn);
			
			SDKLogger.debugLog("SuarezCrashClient", "server apply message: " + response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Produces Base64(header + AES ciphertext of the log), or null if the directory does not hold
	 * exactly one file or any step throws.
	 */
	private String buildCrashData() {
		
		StringBuffer sb = new StringBuffer();
		FileReader fr = null;
		BufferedReader br = null;
		
		try {
			File dir = new File(crashDirPath);
			File[] fArray = dir.listFiles();
			// Exactly one crash file is expected; zero or several files yield null, and a
			// directory that can't be listed throws and also ends in null.
			if (fArray.length != 1)
			{
				return null;
			}
			
			PublicKey pubKey = decodePublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxJVOMcpP+S6gwTRxzvte61qcOZGhMks0VXzi4gm/qMCdZaXRkEpIXNDh/nrS13Icc32wIAv7ocP0Muzp1X11ZHWg3P6nIVClz0y+/IIrDHzKPrNr+q6E5KHB4TvbnJtTzws/88zO85Nf9IsjivdfQi6/MUXur3dlBnPjgf/QbkQIDAQAB".getBytes());
			
			// The random 16-character string is the AES key for the log; only its RSA-encrypted
			// form goes into the payload.
			String encKey = SDKUtils.randomString(16);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			
			byte[] key = cipher.doFinal(encKey.getBytes());
			
			fr = new FileReader(fArray[0]);
			br = new BufferedReader(fr);
			
			String line = null;
			// readLine strips each line ending and a "\n" is appended, so CRLF becomes LF and the
			// last line always ends with a newline.
			while ((line = br.readLine()) != null)
			{
				sb.append(line).append("\n");
			}
			
			byte[] encData = Crypto.Aes.encrypt(sb.toString(), encKey.getBytes(), "aseAlgInitVector".getBytes());
			
			// The header carries the encrypted key and the file name; the AES ciphertext follows
			// it directly.
			byte[] packedData = packPayload(key, fArray[0].getName());
			
			if (packedData == null)
			{
				return null;
			}
			
			byte[] dataToEncode = new byte[packedData.length + encData.length];
			
			System.arraycopy(packedData, 0, dataToEncode, 0, packedData.length);
			
			System.arraycopy(encData, 0, dataToEncode, packedData.length, encData.length);
			
			return Base64.encodeToString(dataToEncode, Base64.NO_WRAP);
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
		finally
		{
			SDKUtils.close(br);
			
			SDKUtils.close(fr);
		}

		return null;
	}

	/**
	 * Layout: total size, package type 1, command type 1, key length, key bytes, name length, name
	 * bytes, each int as 4 little-endian bytes. For a 128-byte key and the name "a.log" the total
	 * is 4+4+4+128+4+5+4 = 153.
	 */
	private byte[] packPayload(byte[] key, String crashReportFileName) {
		HashMap<Integer, byte[]> data = new HashMap<Integer, byte[]>();

		byte[] packageType = intToBytes(1);
		data.put(1, packageType);

		byte[] commandType = intToBytes(1);
		data.put(2, commandType);

		byte[] keySize = intToBytes(key.length);
		data.put(3, keySize);

		data.put(4, key);

		byte[] nameLen = intToBytes(crashReportFileName.length());
		data.put(5, nameLen);

		byte[] fileName = crashReportFileName.getBytes();
		data.put(6, fileName);

		// +4(int) = 패키지 데이터 사이즈 자신
		int totalLength = packageType.length + commandType.length
				+ keySize.length + key.length + nameLen.length
				+ fileName.length + 4;

		byte[] packageSize = intToBytes(totalLength);
		data.put(0, packageSize);

		// The copy loop reads keys 0 through 6 in order, so each of them must be present.
		if (data.size() != 7) {
			return null;
		}

		byte[] returnSet = new byte[totalLength];
		int offset = 0;
		for (int i = 0; i < data.size(); i++) {
			byte[] value = data.get(i);
			System.arraycopy(value, 0, returnSet, offset, value.length);
			offset += value.length;
		}

		return returnSet;
	}

	/**
	 * Little-endian: 300 (0x12C) becomes {0x2C, 0x01, 0x00, 0x00}.
	 */
	private byte[] intToBytes(int num) {
		byte[] bytes = new byte[4];
		bytes[3] = (byte) (num >> 24);
		bytes[2] = (byte) (num >> 16);
		bytes[1] = (byte) (num >> 8);
		bytes[0] = (byte) (num);
		return bytes;
	}
	
	/**
	 * Expects Base64 text of a DER X.509 SubjectPublicKeyInfo and builds an RSA key from it.
	 */
	private PublicKey decodePublicKey(byte[]encodedPubkey) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		byte[] data = Base64.decode(encodedPubkey, Base64.NO_WRAP);
		
		KeyFactory keyFac = KeyFactory.getInstance("RSA");
		
		return keyFac.generatePublic(new X509EncodedKeySpec(data));
	}
	
	/**
	 * Returns "key=value" with both parts UTF-8 URL-encoded; a null argument throws
	 * IllegalArgumentException, which is logged and rethrown.
	 */
	private String encodeParam(String key, String value) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder();
 		SDKLogger.debugLog("SuarezCrashClient", "buildRequest start.");
 		
		try
		{
			if (key == null || value == null)
			{
				throw new IllegalArgumentException("Cannot build requests - invalid key or value.");
			}
			
			sb.append(URLEncoder.encode(key, "UTF-8")).append("=")
			  .append(URLEncoder.encode(value, "UTF-8"));
		}
		catch(Throwable th)
		{
			SDKLogger.debugLog("SuarezCrashClient", "buildRequest error. " + th.toString());
			throw th;
		}
		return sb.toString();
	}
	
	/**
	 * Closing the writer flushes the body before the response is requested; the second close in
	 * finally has no effect on a writer that is already closed.
	 */
	private void writeRequestBody(HttpURLConnection conn, String data) throws IOException
	{
		BufferedWriter wr = null;
		
		try
		{
			wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			wr.write(data);
			wr.close();
		}
		finally
		{
			if (wr != null)
			{
				try
				{
					wr.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads the status first and throws ConnectException unless it is 200; body lines are joined
	 * with no separators.
	 */
	private String readResponse(HttpURLConnection conn) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		int responseCode = conn.getResponseCode();
		BufferedReader re = null;
		
		try
		{
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				throw new ConnectException("HTTP Error, Response: " + responseCode);
			}
			
			re = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));
		
			String line;
			while ((line = re.readLine()) != null) {
				sb.append(line);
			}
			re.close();
		}
		finally
		{
			if (re != null)
			{
				try
				{
					re.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
}
