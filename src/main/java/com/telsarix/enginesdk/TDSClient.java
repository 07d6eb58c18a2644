/*
 * Sends a form-encoded POST over HTTPS to a given URL, trusting only the single X.509 certificate
 * read from a file path, and appends the response body to the caller's StringBuffer.
 * sendHttpsRequest runs the request on a new single-thread executor, registers a command entry
 * around it, retries once on a nonzero result, and waits up to 30 seconds. cancelRequest can
 * interrupt the task in flight through the shared volatile pendingFuture. buildRequest produces
 * the URL-encoded body separately, and doHttpsRequest does the connection, TLS setup, write and
 * read through the private helpers. Results are int codes: 0 on success and negative codes on
 * failure.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

class TDSClient {
    /**
     * Written by sendHttpsRequest and read by cancelRequest on another thread. It is null whenever
     * no request is waiting.
     */
    private volatile Future pendingFuture = null;
    /**
     * Passed to RootChecker.getCommandHistoryPath when the command entry is created.
     */
    Context context = null;

    /**
     * Blocks the caller for up to 30 seconds. It returns RET_INVALID_PARAM if any argument is
     * null. Otherwise it returns doHttpsRequest's code, RET_CANCEL, RET_TIMED_OUT, or -1 for any
     * other failure, such as an ExecutionException from get.
     */
    int sendHttpsRequest(final String strApiURL, final String strCA, final String strRequest, final StringBuffer strResponse) {
        if (strApiURL == null || strCA == null || strRequest == null || strResponse == null) {
            return SDKResultCode.RET_INVALID_PARAM;
        }

        ExecutorService service = null;
        int ret;
        try {
            service = Executors.newSingleThreadExecutor();
            pendingFuture = service.submit(new Callable() {
                @Override
                public Object call() {
                    return sendRequest();
                }

                public Integer sendRequest() {
                    // doHttpsRequest catches every Throwable and returns a code. removeCommand is
                    // therefore reached after both attempts, unless the command creation itself
                    // throws.
                    SDKCommandManager.CommandInfo commandInfo = SDKCommandManager.createCommand(
                            SDKCommand.ROOT_CHECKER.SEND_HTTPS_REQUEST, RootChecker.getCommandHistoryPath(context));
                    int res = doHttpsRequest(strApiURL, strCA, strRequest, strResponse);

                    // retry once on failure
                    if (0 != res) {
                        // A failed attempt appends nothing to strResponse, because appending
                        // happens only after a full response has been read. The retry therefore
                        // cannot duplicate output.
                        res = doHttpsRequest(strApiURL, strCA, strRequest, strResponse);
                    }
                    SDKCommandManager.removeCommand(commandInfo);
                    return res;
                }
            });

            // The cast unboxes the Integer returned by sendRequest. The 30000 ms limit covers both
            // attempts together, not each attempt separately.
            ret = (Integer) pendingFuture.get(30000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | CancellationException e) {
            // InterruptedException means the waiting thread was interrupted. CancellationException
            // means cancelRequest cancelled the future before get returned.
            ret = SDKResultCode.RET_CANCEL;
        } catch (TimeoutException e) {
            e.printStackTrace();
            // The request is interrupted, so it appends nothing to strResponse after -4 is returned.
            pendingFuture.cancel(true);
            ret = SDKResultCode.RET_TIMED_OUT;
        } catch (Throwable throwable) {
            // Just debugging
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest error. " + throwable.toString());
            ret = -1;
        } finally {
            if (service != null) {
                // shutdown() does not interrupt a task that is still running. Interrupting is left
                // to the timeout above and to cancelRequest.
                service.shutdown();
            }
            // Cleared in every path, so a cancelRequest made after this call returns finds nothing
            // to cancel and reports 0.
            pendingFuture = null;
        }

        return ret;
    }

    /**
     * Maps failures to codes: SocketTimeoutException gives RET_TIMED_OUT, and ConnectException
     * gives -19, which includes a non-200 status from readResponse. MalformedURLException gives
     * -231, and anything else gives -1, including a ClassCastException when the URL is not https.
     */
    private int doHttpsRequest(final String strApiURL, final String strCA, final String strRequest, final StringBuffer strResponse) {
        if (strApiURL == null || strRequest == null || strResponse == null) {
            return SDKResultCode.RET_INVALID_PARAM;
        }

        HttpsURLConnection conn = null;
        int ret = -1;

        try {
            URL url = new URL(strApiURL);
            // Each check is delegated to whatever default hostname verifier is installed at the
            // time of verification.
            HostnameVerifier hv = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(hostname, session);
                }
            };

            conn = (HttpsURLConnection) url.openConnection();
            if (conn == null) {
                throw new ConnectException("Cannot connect server.");
            }

            conn.setHostnameVerifier(hv);

            // "Amazon" is used only as the alias of the single keystore entry.
            SSLContext sc = createSslContext("Amazon", strCA);
            conn.setSSLSocketFactory(sc.getSocketFactory());

            conn.setUseCaches(false);
            // Enabling output makes HttpURLConnection send the body, and it switches the request
            // method from GET to POST.
            conn.setDoOutput(true);

            // These 30 s socket limits apply per attempt, separately from the 30 s overall wait in
            // sendHttpsRequest.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

            // Just debugging
            SDKLogger.debugLog("TDSClient", "request: " + strRequest);

            // The body is written first. getResponseCode, called in readResponse, then completes
            // the exchange.
            writeRequest(conn, strRequest);

            String response = readResponse(conn);

            // Just debugging
            SDKLogger.debugLog("TDSClient", "response: " + response);

            // A request cancelled on timeout or by cancelRequest leaves the caller's buffer as it is.
            if (Thread.currentThread().isInterrupted()) {
                // Thrown before appending; it falls to the generic catch and yields -1.
                throw new InterruptedIOException("Request cancelled.");
            }
            strResponse.append(response);

            // Result is valid
            ret = 0;

            // Just debugging
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest done.");
        } catch (SocketTimeoutException e) {
            // Just debugging
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest error. " + e.toString());
            ret = SDKResultCode.RET_TIMED_OUT;
        } catch (ConnectException e) {
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest error. " + e.toString());
            ret = -19;
        } catch (MalformedURLException e) {
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest error. " + e.toString());
            ret = -231;
        } catch (Throwable e) {
            SDKLogger.debugLog("TDSClient", "sendHttpsRequest error. " + e.toString());
            ret = -1;
        } finally {
            if (conn != null) {
                // Runs in every path, releasing the connection whether the request succeeded or
                // failed.
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Joins pairs as key=value&key=value, with each part URL-encoded as UTF-8 and a null value
     * sent as empty. For example, keys {"a b","c"} with values {"x&y",null} give "a+b=x%26y&c=".
     * Null arrays, mismatched lengths or empty arrays throw IllegalArgumentException.
     */
    String buildRequest(String[] strKeys, String[] strValues) throws UnsupportedEncodingException {
        StringBuilder builder;

        // Just debugging
        SDKLogger.debugLog("TDSClient", "buildRequest start.");

        builder = new StringBuilder();
        try {
            if (strKeys == null || strValues == null || strKeys.length != strValues.length || strKeys.length == 0) {
                throw new IllegalArgumentException("Cannot build requests - invalid key or value.");
            }

            for (int iIndex = 0; iIndex < strKeys.length; iIndex++) {
                String name = strKeys[iIndex];
                String value = strValues[iIndex];
                builder.append(URLEncoder.encode(name, "UTF-8"));
                builder.append("=");
                if (value == null) {
                    value = "";
                    builder.append(URLEncoder.encode(value, "UTF-8"));
                } else {
                    builder.append(URLEncoder.encode(value, "UTF-8"));
                }

                // The separator goes only between pairs, so the result has no trailing '&'.
                if (iIndex < (strKeys.length - 1)) {
                    builder.append("&");
                }
            }
        } catch (Throwable throwable) {
            // Just debugging
            SDKLogger.debugLog("TDSClient", "buildRequest error. " + throwable.toString());
            // The Throwable is rethrown unchanged after logging, so callers see the original
            // exception type.
            throw throwable;
        }

        return builder.toString();
    }

    /**
     * The keystore holds only the certificate from strCA, so the trust managers accept only chains
     * anchored at it. Passing null key managers means no client certificate is offered.
     */
    private SSLContext createSslContext(String alias, String strCA) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        InputStream caInput = null;
        try {
            // init loading CA file
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            caInput = new BufferedInputStream(new FileInputStream(strCA));
            Certificate ca = cf.generateCertificate(caInput);

            // make keystore
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty in-memory keystore. A keystore must be loaded
            // before setCertificateEntry will accept entries.
            ks.load(null, null);
            ks.setCertificateEntry(alias, ca);

            // use above keystore to create tmf
            String tmf_algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmf_algorithm);
            tmf.init(ks);

            // make sslcontext using ssl connection
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);

            return sc;
        } finally {
            if (caInput != null) {
                // Closed in finally, so the file is released even when certificate parsing fails.
                caInput.close();
            }
        }
    }

    /**
     * Any status other than 200 throws ConnectException, which doHttpsRequest maps to -19.
     * readLine strips line terminators, so the lines are joined with nothing between them: "a\nb"
     * becomes "ab". Decoding uses the platform default charset.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        String strLine;
        StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;
        try {
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                throw new ConnectException("HTTP Error, Response: " + responseCode);
            }

            InputStreamReader isr = new InputStreamReader(conn.getInputStream());
            reader = new BufferedReader(isr);
            while ((strLine = reader.readLine()) != null) {
                builder.append(strLine);
            }
            reader.close();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return builder.toString();
    }

    private void writeRequest(HttpURLConnection conn, String strRequest) throws IOException {
        BufferedWriter writer = null;
        try {
            // The body is written with the platform default charset. Closing the writer flushes it
            // into the connection's output stream.
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            writer = new BufferedWriter(osw);
            writer.write(strRequest);
            writer.close();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns 0 when nothing is pending or the cancel succeeded. It returns 2 when cancel returns
     * false, meaning the task had already completed or been cancelled.
     */
    int cancelRequest() {
        int ret = 0;

        // The field is read once into a local, so the null check and the cancel apply to the same
        // future even if sendHttpsRequest clears the field at the same moment.
        Future future = pendingFuture;
        if (future != null && !future.cancel(true)) {
            ret = 2;
        }

        return ret;
    }
}
