// Stand-in for the app's back ends (job portal push and widget API, visit-card API, shortcut counter): a plain JDK HttpsServer on this machine.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Serves, on ports 443 and 44392 of the loopback address, the endpoints that the app calls by
 * fixed host names (a run maps those names here with -Djdk.net.hosts.file and trusts the
 * server's certificate through the javax.net.ssl key and trust store properties):
 * <ul>
 * <li>POST /pis/interface: push registration, stored by DEVICE_ID;</li>
 * <li>POST /common/push/devicePushInit.do: device init, stored by moblDvceId;</li>
 * <li>GET /common/todayExtension/retrieveWidgetData.do: a customer's widget data from data.json;</li>
 * <li>POST /sec/api/worknet/BleList.do, UserReserve.do, Visit.do: the visit-card API, answered
 * from the reservations in data.json and today's waiting queue;</li>
 * <li>GET /jobYoung/jynEmpSpt/shortcutDownloadCount.do: counts shortcut downloads.</li>
 * </ul>
 * Each request and its answer is logged to standard output.
 */
public final class StandInServer {

    private static final int[] PORTS = {443, 44392};

    private final JsonObject widgets;
    private final JsonObject customers;
    private final List<String> queue = new ArrayList<>();
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> pushRegistrations = new HashMap<>();
    private int shortcutDownloads;
    private final List<HttpsServer> servers = new ArrayList<>();

    public StandInServer() throws IOException {
        JsonObject data;
        try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        widgets = data.getAsJsonObject("widget");
        customers = data.getAsJsonObject("wishcard").getAsJsonObject("customers");
        for (JsonElement waiting : data.getAsJsonObject("wishcard").getAsJsonArray("queue")) {
            queue.add(waiting.getAsString());
        }
    }

    public static void main(String[] args) throws Exception {
        new StandInServer().start();
    }

    public StandInServer start() throws Exception {
        for (int port : PORTS) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            // The first provider's default context, taken now: in a test Robolectric has put
            // Conscrypt first, and the JDK's own TLS then no longer works beside it.
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getInstance("Default")));
            server.createContext("/", this::handle);
            server.start();
            servers.add(server);
        }
        System.out.println("stand-in: listening on ports 443 and 44392");
        return this;
    }

    public void stop() {
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    /** The stored device init of a device id, or null. */
    public synchronized JsonObject device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The stored push registration of a device id, or null. */
    public synchronized JsonObject pushRegistration(String deviceId) {
        return pushRegistrations.get(deviceId);
    }

    /** How many shortcut downloads were counted. */
    public synchronized int shortcutDownloads() {
        return shortcutDownloads;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JsonObject answer;
        try {
            switch (path) {
                case "/pis/interface":
                    answer = registerPush(post(method, body));
                    break;
                case "/common/push/devicePushInit.do":
                    answer = initDevice(post(method, body));
                    break;
                case "/common/todayExtension/retrieveWidgetData.do":
                    answer = widgetData(query(method, exchange.getRequestURI().getRawQuery()));
                    break;
                case "/sec/api/worknet/BleList.do":
                    answer = bleList(post(method, body));
                    break;
                case "/sec/api/worknet/UserReserve.do":
                    answer = userReserve(post(method, body));
                    break;
                case "/sec/api/worknet/Visit.do":
                    answer = visit(post(method, body));
                    break;
                case "/jobYoung/jynEmpSpt/shortcutDownloadCount.do":
                    query(method, null);
                    answer = new JsonObject();
                    answer.addProperty("downloadCount", ++shortcutDownloads);
                    break;
                default:
                    status = 404;
                    answer = error("no such endpoint");
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("stand-in: " + method + " https://" + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body) + " -> " + status + " " + answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JsonObject post(String method, String body) {
        require("POST".equals(method), "POST expected");
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(String method, String rawQuery) {
        require("GET".equals(method), "GET expected");
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    private static String field(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "ERROR");
        answer.addProperty("message", message);
        return answer;
    }

    private JsonObject registerPush(JsonObject request) {
        require("AppRegist".equals(field(request, "SERVICE_BEAN")), "unknown SERVICE_BEAN");
        require(!field(request, "DEVICE_ID").isEmpty(), "DEVICE_ID missing");
        require(!field(request, "PUSH_TOKEN").isEmpty(), "PUSH_TOKEN missing");
        pushRegistrations.put(field(request, "DEVICE_ID"), request);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        answer.addProperty("DEVICE_ID", field(request, "DEVICE_ID"));
        answer.addProperty("PUSH_YN", field(request, "PUSH_YN"));
        return answer;
    }

    private JsonObject initDevice(JsonObject request) {
        require(!field(request, "moblDvceId").isEmpty(), "moblDvceId missing");
        require(!field(request, "moblOsSecd").isEmpty(), "moblOsSecd missing");
        boolean known = devices.put(field(request, "moblDvceId"), request) != null;
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        answer.addProperty("moblDvceId", field(request, "moblDvceId"));
        answer.addProperty("newDevice", known ? "N" : "Y");
        return answer;
    }

    /** A customer without a record here has no basic resume. */
    private JsonObject widgetData(Map<String, String> params) {
        require("custmadeEmpInfoList".equals(params.get("requestData")), "unknown requestData");
        String custNo = params.getOrDefault("custNo", "");
        require(!custNo.isEmpty(), "custNo missing");
        JsonObject data = widgets.has(custNo) ? widgets.getAsJsonObject(custNo).deepCopy() : new JsonObject();
        if (!data.has("basicExistYn")) {
            data.addProperty("basicExistYn", "N");
        }
        JsonArray jobs = data.has("jobsList") ? data.getAsJsonArray("jobsList") : new JsonArray();
        data.addProperty("totalEmpInfoCnt", String.valueOf(jobs.size()));
        JsonObject list = new JsonObject();
        list.add("data", data);
        JsonObject inner = new JsonObject();
        inner.add("retrieveCustmadeEmpInfoList", list);
        JsonObject answer = new JsonObject();
        answer.add("data", inner);
        return answer;
    }

    /** RESULT_CODE, RESULT_MESSAGE and TRS_NO of a visit-card answer (codes of WishCardResultCode). */
    private static JsonObject result(JsonObject request, String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("RESULT_CODE", code);
        answer.addProperty("RESULT_MESSAGE", message);
        answer.addProperty("TRS_NO", field(request, "TRS_NO"));
        return answer;
    }

    private JsonObject customer(JsonObject request) {
        String custNo = field(request, "CUST_NO");
        return customers.has(custNo) ? customers.getAsJsonObject(custNo) : null;
    }

    /** yyyyMMddHHmm of the customer's reservation (RESERV_DAY days from today at RESERV_TIME), or null. */
    private static String reservation(JsonObject customer) {
        if (!customer.has("RESERV_DAY")) {
            return null;
        }
        return LocalDate.now().plusDays(customer.get("RESERV_DAY").getAsLong()).format(DateTimeFormatter.BASIC_ISO_DATE)
                + field(customer, "RESERV_TIME");
    }

    private JsonObject bleList(JsonObject request) {
        JsonObject customer = customer(request);
        if (customer == null) {
            return result(request, "201", "no data");
        }
        JsonArray beacons = customer.getAsJsonArray("BEACON");
        JsonArray sounds = new JsonArray();
        for (JsonElement key : customer.getAsJsonArray("SOUND_KEY")) {
            JsonObject entry = new JsonObject();
            entry.add("SOUND_KEY", key);
            sounds.add(entry);
        }
        JsonObject data = new JsonObject();
        data.add("BEACON", group(beacons));
        data.add("SOUND_BEACON", group(sounds));
        JsonObject answer = result(request, "200", "OK");
        answer.add("DATA", data);
        return answer;
    }

    private static JsonObject group(JsonArray list) {
        JsonObject group = new JsonObject();
        group.addProperty("COUNT", String.valueOf(list.size()));
        group.add("LIST", list);
        return group;
    }

    private JsonObject userReserve(JsonObject request) {
        JsonObject customer = customer(request);
        if (customer == null) {
            return result(request, "201", "no data");
        }
        String reservation = reservation(customer);
        if (reservation == null) {
            return result(request, "202", "no reservation");
        }
        JsonObject data = new JsonObject();
        data.addProperty("RESERV_DTM", reservation);
        JsonObject answer = result(request, "200", "OK");
        answer.add("DATA", data);
        return answer;
    }

    /**
     * Checks a customer with a reservation for today into the waiting queue (203), or answers
     * again for one already in it (200); AWAIT_COUNT is the number waiting ahead.
     */
    private JsonObject visit(JsonObject request) {
        JsonObject customer = customer(request);
        if (customer == null) {
            return result(request, "201", "no data");
        }
        String reservation = reservation(customer);
        if (reservation == null || !reservation.startsWith(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE))) {
            return result(request, "202", "no reservation today");
        }
        String custNo = field(request, "CUST_NO");
        boolean first = !queue.contains(custNo);
        if (first) {
            queue.add(custNo);
        }
        JsonObject data = new JsonObject();
        data.addProperty("NAME", field(customer, "NAME"));
        data.addProperty("CNTR_RESERV_NO", field(customer, "CNTR_RESERV_NO"));
        data.addProperty("AWAIT_COUNT", String.valueOf(queue.indexOf(custNo)));
        JsonObject answer = first ? result(request, "203", "visit registered") : result(request, "200", "OK");
        answer.add("DATA", data);
        return answer;
    }
}
