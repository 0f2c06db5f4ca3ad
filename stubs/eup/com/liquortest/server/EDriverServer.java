/*
 * Runs an in-memory JSON service on the loopback address: each request to PATH takes its Param
 * field from the query string, or else from the form body, then URL-decodes it, parses it as JSON
 * and dispatches on MethodName in the synchronized answer method. Replies carry HTTP 200 with
 * status 1 and a result array, 3 and an empty array when nothing matches, or 2 with the text of
 * any thrown exception. The constructor runs reset, which reads the seed, before listen. Check-in
 * logs and uploaded records share one nextId counter, and a log stays open while its EndTime is
 * null.
 */
package eup.com.liquortest.server;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the company's "EDriver" JSON service (DataAccess.SERVER_URL), which cannot be had
 * here. A small working replacement on 127.0.0.1: it answers every MethodName that DataAccess
 * sends, in the reply shape DataAccess parses (status 1 with result, 3 for nothing found, 2 with
 * error), from state kept in memory: the companies, drivers, cars and device barcodes seeded from
 * stubs/seed.json, and the check-in/out logs and uploaded test records that the app sends.
 */
public class EDriverServer {
    public static final String PATH = "/EDriver_SOAP/EDriver_SOAP";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static final String URL_PROPERTY = "liquortest.server.url";
    private static EDriverServer shared;

    private final File seedFile;
    private final int port;
    private HttpServer http;
    private JSONObject seed;
    private final List<Map<String, Object>> logs = new ArrayList<>();
    private final List<Map<String, Object>> alcohol = new ArrayList<>();
    private final List<Map<String, Object>> bloodPressure = new ArrayList<>();
    private int nextId;
    private volatile long delayMillis;

    /**
     * Starts the server on 127.0.0.1; port 0 takes any free port.
     */
    public EDriverServer(int port, File seedFile) throws Exception {
        this.seedFile = seedFile;
        reset();
        this.port = listen(port);
    }

    private int listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, exchange -> {
            String reply;
            try {
                Thread.sleep(delayMillis);
                String param = param(exchange.getRequestURI().getRawQuery());
                if (param == null)
                    param = param(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = answer(new JSONObject(param)).toString();
            } catch (Exception ex) {
                reply = "{\"status\":2,\"error\":" + JSONObject.quote(ex.toString()) + "}";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    /**
     * The one server of this JVM, started on a free port with stubs/seed.json at the first call,
     * which also points DataAccess at it.
     */
    public static synchronized EDriverServer shared() throws Exception {
        if (shared == null) {
            shared = new EDriverServer(0, new File("stubs/seed.json"));
            System.setProperty(URL_PROPERTY, shared.getUrl());
        }
        return shared;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port + PATH;
    }

    /**
     * Stops answering; start() listens again on the same port.
     */
    public void stop() {
        http.stop(0);
    }

    public void start() throws IOException {
        listen(port);
    }

    /**
     * Back to the seed: no logs and no uploaded records.
     */
    public synchronized void reset() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        logs.clear();
        alcohol.clear();
        bloodPressure.clear();
        nextId = 1;
        delayMillis = 0;
    }

    /**
     * Answers each request this much later, as a server across the network does.
     */
    public void setDelay(long millis) {
        delayMillis = millis;
    }

    public synchronized List<Map<String, Object>> getLogs() {
        return new ArrayList<>(logs);
    }

    public synchronized List<Map<String, Object>> getAlcoholRecords() {
        return new ArrayList<>(alcohol);
    }

    public synchronized List<Map<String, Object>> getBloodPressureRecords() {
        return new ArrayList<>(bloodPressure);
    }

    private static String param(String form) {
        if (form == null)
            return null;
        for (String pair : form.split("&")) {
            if (pair.startsWith("Param="))
                return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
        }
        return null;
    }

    private synchronized JSONObject answer(JSONObject q) throws Exception {
        String method = q.getString("MethodName");
        switch (method) {
            case "GetServerDate":
                return ok(row("Date", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date())));
            case "LoginCust":
                for (JSONObject c : each(seed.getJSONArray("companies"))) {
                    if (!c.getString("CoName").equals(q.getString("CoName")))
                        continue;
                    for (JSONObject a : each(c.getJSONArray("accounts"))) {
                        if (a.getString("Account").equals(q.getString("Account")) && a.getString("Password").equals(q.getString("Password")))
                            return ok(row("Cust_ID", c.get("Cust_ID"), "Cust_Name", c.get("Cust_Name"),
                                    "Team_ID", c.get("Team_ID"), "Cust_Options", c.get("Cust_Options")));
                    }
                }
                return none();
            case "GetContact": {
                JSONObject company = find("companies", "Cust_ID", q.getString("CD_CustID"));
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject d : each(seed.getJSONArray("drivers"))) {
                    if (company != null && d.getString("Team_ID").equals(company.getString("Team_ID")))
                        rows.add(row("CD_ID", d.get("CD_ID"), "CD_Name", d.get("CD_Name")));
                }
                return rows.isEmpty() ? none() : ok(rows.toArray(new JSONObject[0]));
            }
            case "GetDrivingRightsDetail": {
                JSONObject d = find("drivers", "CD_ID", q.getString("CD_ID"));
                if (d == null || !d.getString("Team_ID").equals(q.getString("TeamID")))
                    return none();
                JSONArray funcs = new JSONArray();
                for (int i = 0; i < d.getJSONArray("FC_IDs").length(); i++)
                    funcs.put(row("FC_ID", d.getJSONArray("FC_IDs").get(i), "FO_Show", "true"));
                JSONArray cars = new JSONArray();
                for (JSONObject c : each(seed.getJSONArray("cars"))) {
                    if (c.getString("Team_ID").equals(d.getString("Team_ID")))
                        cars.put(row("Car_Unicode", c.get("Car_Unicode"), "CS_Number", c.get("CS_Number"), "CS_Show", c.get("CS_Show")));
                }
                return ok(row("CD_LicenseNumber", d.get("CD_LicenseNumber")), row("FuncOptions", funcs), row("CarShowOptions", cars));
            }
            case "GetDriverLogTopStart": {
                Map<String, Object> open = openLogOf(q.getString("CD_ID"));
                return open == null ? ok(row("InOutFloag", "0"))
                        : ok(row("InOutFloag", "1", "Unicode", open.get("Car_Unicode"), "CarNumber", open.get("Car_Number")));
            }
            case "UpdateCarDiver": {
                String cdId = q.getString("CD_ID");
                if (q.getString("Car_Driver").isEmpty()) {
                    // an empty Car_Driver ends the driver's open log
                    Map<String, Object> open = openLogOf(cdId);
                    if (open == null)
                        return update("FAIL", "No open check-in for this driver", new JSONArray());
                    close(open, q.optString("Address"));
                    return update("SUCCESS", open.get("ID").toString(), null);
                }
                if (openLogOf(cdId) != null)
                    return update("FAIL", "This driver is already checked in", new JSONArray());
                Map<String, Object> holder = holderOf(q.getString("Car_Unicode"));
                if (holder != null)
                    return update("FAIL", "The car is held by " + holder.get("Driver_Name"),
                            new JSONArray().put(row("Car_Driver", holder.get("Driver_Name"), "Car_Number", holder.get("Car_Number"))));
                return update("SUCCESS", open(q), null);
            }
            case "UpdateNewCarDriver":
                if (openLogOf(q.getString("CD_ID")) != null)
                    return update("FAIL", "This driver is already checked in", null);
                return update("SUCCESS", open(q), null);
            case "CheckSameCar": {
                Map<String, Object> holder = holderOf(q.getString("Car_Unicode"));
                boolean same = holder != null && holder.get("CD_ID").equals(q.getString("CD_ID"));
                return ok(row("UpdateResult", String.valueOf(same), "Driver_Name", holder == null ? "" : holder.get("Driver_Name")));
            }
            case "UpdateTimeSameCar": {
                Map<String, Object> holder = holderOf(q.getString("Car_Unicode"));
                if (holder == null || !holder.get("CD_ID").equals(q.getString("CD_ID")))
                    return update("FAIL", "The driver does not hold this car", null);
                close(holder, "");
                return update("SUCCESS", "", null);
            }
            case "CheckAlcoholBarCode": {
                boolean registered = false;
                for (int i = 0; i < seed.getJSONArray("barcodes").length(); i++)
                    registered |= seed.getJSONArray("barcodes").getString(i).equals(q.getString("BarCode"));
                return ok(row("Status", registered));
            }
            case "InsertPhysiologicalData":
                return insert(q);
            case "GetAlcoholHistoryByCust":
                return history(alcohol, "Cust_ID", q.getString("CustId"), q, "ID", "Time", "DriverName", "CarNumber", "IsStandard", "AlcoholConcentration");
            case "GetBloodPressureHistoryByCust":
                return history(bloodPressure, "Cust_ID", q.getString("CustId"), q, "ID", "Time", "DriverName", "CarNumber", "HeartRate", "HighPressure", "LowPressure");
            case "GetPunchCardRecordByCust":
                return history(logs, "Team_ID", q.getString("Team_ID"), q, "Driver_Name", "Car_Number", "StartTime", "EndTime");
            default:
                throw new IllegalArgumentException("unknown MethodName " + method);
        }
    }

    private JSONObject insert(JSONObject q) throws Exception {
        if (find("companies", "Cust_ID", q.getString("Cust_ID")) == null)
            throw new IllegalArgumentException("unknown Cust_ID");
        Map<String, Object> common = new LinkedHashMap<>();
        common.put("Time", now());
        common.put("Cust_ID", q.getString("Cust_ID"));
        common.put("Driver_ID", q.get("Driver_ID").toString());
        common.put("DriverName", q.getString("DriverName"));
        common.put("Car_Unicode", q.getString("Car_Unicode"));
        common.put("CarNumber", q.getString("Car_Number"));
        common.put("IsStartWork", q.getBoolean("IsStartWork"));
        common.put("DriverLog_ID", q.optString("DriverLog_ID"));
        JSONObject a = q.optBoolean("HaveAlcohol") ? q.getJSONObject("AlcoholData") : null;
        JSONObject b = q.optJSONObject("BloodPressureData");
        if (a == null && b == null)
            throw new IllegalArgumentException("no AlcoholData and no BloodPressureData");
        if (a != null) {
            Map<String, Object> r = record(common);
            r.put("AlcoholConcentration", a.getInt("AlcoholConcentration"));
            r.put("IsStandard", a.getBoolean("IsStandard"));
            r.put("UsageCount", a.getInt("UsageCount"));
            r.put("DeviceID", a.getString("DeviceID"));
            r.put("DriverImage", a.getString("DriverImage"));
            alcohol.add(r);
        }
        if (b != null) {
            Map<String, Object> r = record(common);
            r.put("HeartRate", b.getInt("HeartRate"));
            r.put("HighPressure", b.getInt("HighPressure"));
            r.put("LowPressure", b.getInt("LowPressure"));
            bloodPressure.add(r);
        }
        return ok();
    }

    private Map<String, Object> record(Map<String, Object> common) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("ID", String.valueOf(nextId++));
        r.putAll(common);
        return r;
    }

    /**
     * The records of one company or team whose time lies in the asked range (StartTime and EndTime
     * in yyyy-MM-dd HH:mm:ss, which sort as text); a punch card counts by its StartTime.
     */
    private JSONObject history(List<Map<String, Object>> records, String ownerKey, String owner, JSONObject q, String... keys) throws Exception {
        String timeKey = keys[1].equals("Time") ? "Time" : "StartTime";
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, Object> r : records) {
            String time = (String) r.get(timeKey);
            if (!owner.equals(r.get(ownerKey)) || time.compareTo(q.getString("StartTime")) < 0 || time.compareTo(q.getString("EndTime")) > 0)
                continue;
            JSONObject row = new JSONObject();
            for (String key : keys)
                row.put(key, r.get(key) == null ? "" : r.get(key));
            rows.add(row);
        }
        return rows.isEmpty() ? none() : ok(rows.toArray(new JSONObject[0]));
    }

    private String open(JSONObject q) throws Exception {
        JSONObject driver = find("drivers", "CD_ID", q.getString("CD_ID"));
        JSONObject car = find("cars", "Car_Unicode", q.getString("Car_Unicode"));
        if (driver == null || car == null)
            throw new IllegalArgumentException("unknown driver or car");
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("ID", String.valueOf(nextId++));
        log.put("CD_ID", driver.getString("CD_ID"));
        log.put("Driver_Name", driver.getString("CD_Name"));
        log.put("Team_ID", driver.getString("Team_ID"));
        log.put("Car_Unicode", car.getString("Car_Unicode"));
        log.put("Car_Number", car.getString("CS_Number"));
        log.put("StartTime", now());
        log.put("EndTime", null);
        log.put("Address", q.optString("Address"));
        logs.add(log);
        return log.get("ID").toString();
    }

    private void close(Map<String, Object> log, String address) {
        log.put("EndTime", now());
        log.put("EndAddress", address);
    }

    private Map<String, Object> openLogOf(String cdId) {
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).get("EndTime") == null && logs.get(i).get("CD_ID").equals(cdId))
                return logs.get(i);
        }
        return null;
    }

    /**
     * The latest open log on the car: a take-over leaves the earlier driver's log open until that
     * driver checks out.
     */
    private Map<String, Object> holderOf(String carUnicode) {
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).get("EndTime") == null && logs.get(i).get("Car_Unicode").equals(carUnicode))
                return logs.get(i);
        }
        return null;
    }

    private JSONObject find(String list, String key, String value) throws Exception {
        for (JSONObject o : each(seed.getJSONArray(list))) {
            if (o.getString(key).equals(value))
                return o;
        }
        return null;
    }

    private static List<JSONObject> each(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private static String now() {
        return new SimpleDateFormat(TIME).format(new Date());
    }

    private static JSONObject row(Object... keyValues) throws Exception {
        JSONObject row = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2)
            row.put((String) keyValues[i], keyValues[i + 1]);
        return row;
    }

    private static JSONObject update(String result, String msg, JSONArray resultList) throws Exception {
        JSONObject row = row("UpdateResult", result, "UpdateMsg", msg);
        if (resultList != null)
            row.put("ResultList", resultList);
        return ok(row);
    }

    private static JSONObject ok(JSONObject... rows) throws Exception {
        return new JSONObject().put("status", 1).put("result", new JSONArray(java.util.Arrays.asList(rows)));
    }

    private static JSONObject none() throws Exception {
        return new JSONObject().put("status", 3).put("result", new JSONArray());
    }
}
