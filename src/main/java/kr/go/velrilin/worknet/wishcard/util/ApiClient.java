/*
 * Sends a request object as a JSON POST over HttpURLConnection and turns the reply body into the
 * given response class with Gson, blocking the calling thread until done. postRequest stamps
 * REQUEST_DATE on the request before serializing it, so the caller's object is changed as a side
 * effect. Communication and parse failures are not thrown: they come back as a new instance of the
 * response type, made by newResponse and passed through WishCardResultCode.copyTo.
 */
package kr.go.velrilin.worknet.wishcard.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.go.velrilin.worknet.util.Logger;
import kr.go.velrilin.worknet.wishcard.model.BaseRequest;
import kr.go.velrilin.worknet.wishcard.model.BaseResponse;
import kr.go.velrilin.worknet.wishcard.model.WishCardResultCode;

/**
 * 방문카드 서버 통신 클래스. 호출한 스레드에서 응답을 받을 때까지 기다린다.
 */
public class ApiClient {

    /**
     * Used for both the connect timeout and the read timeout, 15 × 1000 = 15,000 ms each.
     */
    private static final int TIMEOUT_MS = 15 * 1000;

    /**
     * 요청을 JSON 으로 POST 하고 응답을 type 으로 변환한다. 통신 실패는 IO_ERROR, 변환 실패는
     * JSON_PARSING_ERROR 결과 코드를 가진 응답으로 돌려준다.
     */
    public static <R extends BaseResponse> R postRequest(String url, BaseRequest request, Class<R> type) {
        Gson gson = CodecUtils.newGson();
        // Set before toJson so the timestamp is part of the body that is sent.
        request.REQUEST_DATE = DateUtil.formatTimestamp();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // The body must be written and closed before getInputStream, which sends the
                // request and waits for the reply; HttpURLConnection throws IOException there for
                // HTTP error statuses, so those also end in the IO_ERROR branch.
                OutputStream out = connection.getOutputStream();
                out.write(CodecUtils.stringToBytes(gson.toJson(request)));
                out.close();

                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the reply in 4096-byte chunks until read returns -1 at end of stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                String json = CodecUtils.bytesToString(body.toByteArray());
                Logger.debug("ApiClient", url + " => " + json);
                // Gson returns null for an empty body, so callers can receive null here rather
                // than an error response.
                return gson.fromJson(json, type);
            } finally {
                // Runs before either catch block, so the connection is released on success and on
                // failure.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.debug("ApiClient", "io error: " + e);
            return WishCardResultCode.IO_ERROR.copyTo(request, newResponse(type));
        } catch (JsonParseException e) {
            Logger.debug("ApiClient", "json error: " + e);
            return WishCardResultCode.JSON_PARSING_ERROR.copyTo(request, newResponse(type));
        }
    }

    /**
     * The response class needs an accessible no-argument constructor; otherwise
     * IllegalStateException escapes postRequest, which catches only IOException and
     * JsonParseException.
     */
    private static <R extends BaseResponse> R newResponse(Class<R> type) {
        try {
            return type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
