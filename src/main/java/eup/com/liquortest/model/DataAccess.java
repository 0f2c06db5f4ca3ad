/*
 * Wraps one remote JSON service and a local settings store behind static calls. Each lookup fills
 * ##_n_## placeholders in a JSON template with jsonEscape'd inputs, URL-encodes the JSON after
 * URL_PREFIX and sends it as a GET. Uploads instead pass the JSON to httpRequest, which writes it
 * as a Param form body. Every reply is checked for HTTP 200 and then for its "status" field: 1
 * means the "result" array is parsed into a holder object, 3 leaves the defaults, and any other
 * value throws. All exceptions go to Tool.handleError, and the method returns whatever it had
 * built; the optional receiver runs only for connection-level failures. The remaining methods keep
 * login and barcode settings in one private SharedPreferences file.
 */
package eup.com.liquortest.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only fields are constants, so callers on different threads share
 * nothing mutable except the SharedPreferences file behind SETTING_FILE_NAME.
 */
public class DataAccess {
    /**
     * Tag for every Log.d call below; filtering logcat on it shows request URLs, decoded bodies
     * and raw responses.
     */
    private static final String LOG_TAG = "liquortest";
    /**
     * Name of the SharedPreferences file used by every settings accessor; renaming it would make
     * earlier saved values unreachable, because the getters would open a new, empty file.
     */
    private static final String SETTING_FILE_NAME = "SETTINGS";
    /**
     * Every request goes to this one endpoint. GET calls add the JSON after URL_PREFIX;
     * httpRequest sends it as a form body instead. The system property liquortest.server.url
     * points it elsewhere.
     */
    private static final String SERVER_URL = System.getProperty("liquortest.server.url", "https://service.example:8444/EDriver_SOAP/EDriver_SOAP");
    /**
     * Built once when the class loads, so a later System.setProperty has no effect. Example: the
     * request {"MethodName":"GetServerDate"} is URL-encoded and appended as
     * ...?Param=%7B%22MethodName%22%3A%22GetServerDate%22%7D.
     */
    private static final String URL_PREFIX = SERVER_URL + "?Param=";

    /*
     * 函數名稱: getLoginCust(String CoName, String Account, String Password)
     * 参數: CoName: 公司代碼(企業客戶登入帳號)
     *       Account: 登入名稱
     *       Password: 登入密碼
     * 執行結果: 回傳物件 LoginResult, 失敗或查無資料時回傳 null
     * */
    public static LoginResult getLoginCust(String CoName, String Account, String Password) {
        // Stays null unless the status is 1 and a first result object exists. Once the LoginResult
        // below is created, a field missing after it still leaves a partly filled object to
        // return. Null therefore covers no match, a server error, an HTTP failure and any
        // exception, and the return value alone cannot tell them apart.
        LoginResult loginResult = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The placeholders sit inside quoted JSON strings and are replaced with jsonEscape
            // output, so a quote or backslash in the input stays inside its string. For example,
            // the password a"b is inserted as a\"b and the JSON still parses.
            String requestJson = "{" +
                    "\"MethodName\":\"LoginCust\"," +
                    "\"CoName\":\""+"##_1_##"+"\"," +
                    "\"Account\":\""+"##_2_##"+"\"," +
                    "\"Password\":\""+"##_3_##"+"\"" +
                    "}";
            // The replace calls run before URLEncoder.encode because encoding turns # into %23,
            // after which the placeholders would no longer match. The whole JSON then travels as
            // the single Param value.
            String url = URL_PREFIX +
                         URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(CoName))
                                                      .replace("##_2_##", jsonEscape(Account))
                                                      .replace("##_3_##", jsonEscape(Password)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            // execute blocks the calling thread until the reply arrives or the connection fails; a
            // failure surfaces as an exception that ends in the catch below.
            HttpResponse httpResponse = httpClient.execute(httpGet);
            // Only exactly 200 counts as success. Every other code, including other 2xx codes,
            // takes the else branch and throws with the status line.
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nMethod: LoginCust\nResponse: "+result);
                // The body must be a JSON object with an integer "status". Otherwise the
                // constructor or getInt throws JSONException and the method returns through the
                // catch.
                JSONObject response = new JSONObject(result);
                // This protocol repeats in every lookup: status 1 carries data in "result", 3
                // means nothing matched and leaves the default, and any other value is a server
                // error whose "error" text goes into the thrown message.
                if(response.getInt("status") == 1) {
                    //回應資料正確
                    JSONObject temp = (JSONObject)response.getJSONArray("result").get(0);
                    // The object is assigned before its fields are read, so if Team_ID or
                    // Cust_Options is absent, getString throws and the caller still receives this
                    // object with the earlier fields set.
                    loginResult = new LoginResult();
                    loginResult.Cust_ID = temp.getString("Cust_ID");
                    loginResult.Cust_Name = temp.getString("Cust_Name");
                    loginResult.Team_ID = temp.getString("Team_ID");
                    loginResult.Cust_Options = temp.getString("Cust_Options");
                }
                else if(response.getInt("status") == 3){
                    //未找到相關駕駛者資料
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call LoginCust service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            // Every failure, including the status and HTTP RuntimeExceptions thrown above, is
            // passed to Tool.handleError and not rethrown. This method takes no receiver, so a
            // refused connection produces the same null as a status 3 reply.
            Tool.handleError(ex);
        }
        return loginResult;
    }

    /*
    * 函數名稱: getGetContact(String CD_CustID, Runnable receiver)
    * 参數: CD_CustID: 客戶代碼
    *       receiver: 網路傳輸錯誤時呼叫函數
    * 执行結果: return: 回傳 List<Driver> 物件
    * */
    public static List<Driver> getGetContact(String CD_CustID, Runnable receiver) {
        // Created before the request so the caller always gets a list and never null: empty for
        // status 3, for errors and for network failures, and partly filled if parsing stops
        // partway through the array.
        List<Driver> drivers = new ArrayList<Driver>();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The only input is CD_CustID; like every text input it goes through jsonEscape before
            // encoding.
            String requestJson = "{" +
                    "\"MethodName\":\"GetContact\"," +
                    "\"CD_CustID\":\""+"##_1_##"+"\"" +
                    "}";
            String url = URL_PREFIX +
                         URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(CD_CustID)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                // The decoded copy exists only for readability in the log. Decoding cannot fail
                // here because url was produced by URLEncoder with the same charset.
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //回應資料正確
                    JSONArray results = response.getJSONArray("result");
                    // Array order is kept in the list. Each element must be an object with CD_ID
                    // and CD_Name; getString returns a numeric value as its text, but a missing
                    // key throws and stops the loop.
                    for(int i=0;i<results.length();i++) {
                        JSONObject temp = (JSONObject)results.get(i);
                        Driver driver = new Driver();
                        driver.CD_ID = temp.getString("CD_ID");
                        driver.CD_Name = temp.getString("CD_Name");
                        drivers.add(driver);
                    }
                }
                else if(response.getInt("status") == 3){
                    //未找到相關駕駛者資料
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("get GetContact service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            // Only ConnectException, a failed attempt to open the connection, runs the receiver.
            // UnknownHostException, socket timeouts, HTTP errors and JSON errors are all
            // IOExceptions or RuntimeExceptions outside it, so they only reach Tool.handleError.
            // The receiver runs synchronously on the calling thread.
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return drivers;
    }

    /*
     * 函數名稱: getGetDrivingRightsDetail(String TeamID, String CD_ID, Runnable receiver)
     * 參數: TeamID: 客戶代碼
     *       CD_ID: 駕駛者在客戶內部的工號
     * 執行結果: return: 駕駛者的執照號碼和可用車輛顯示、功能選項設定資料
     * */
    public static ResultGetDrivingRightsDetail getGetDrivingRightsDetail(String TeamID, String CD_ID, Runnable receiver) {
        // Starts with empty lists and an empty license string, so any section the reply lacks
        // keeps these defaults in the returned object.
        ResultGetDrivingRightsDetail re = new ResultGetDrivingRightsDetail();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson = "{" +
                    "\"MethodName\":\"GetDrivingRightsDetail\"," +
                    "\"TeamID\":\"" +"##_1_##"+ "\"," +
                    "\"CD_ID\":\""  +"##_2_##"+ "\"" +
                    "}";
            String url = URL_PREFIX +
                         URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(TeamID))
                                                      .replace("##_2_##", jsonEscape(CD_ID)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    // The "result" array must hold at least three objects: index 0 carries
                    // CD_LicenseNumber, 1 carries FuncOptions and 2 carries CarShowOptions. Cars
                    // are parsed first, then functions, then the license, so a failure in a later
                    // section still returns the earlier sections filled.
                    JSONArray temparray = (JSONArray) ((JSONObject)response.getJSONArray("result").get(2)).get("CarShowOptions");
                    for(int i=0;i<temparray.length();++i) {
                        JSONObject temp = (JSONObject)temparray.get(i);
                        // A Car is built for every entry but added only when CS_Show is true.
                        // getBoolean throws when CS_Show is missing, which ends the whole parse.
                        Car car = new Car();
                        if(temp.getBoolean("CS_Show")){
                            car.Car_Unicode = temp.getString("Car_Unicode");
                            car.CS_Number = temp.getString("CS_Number");
                            re.cars.add(car);
                        }
                    }
                    // Every FuncOptions entry is kept, whatever its FO_Show value. FC_ID is stored
                    // as text here and converted to an integer only inside contains_FC_ID.
                    JSONArray temparray2 = (JSONArray) ((JSONObject)response.getJSONArray("result").get(1)).get("FuncOptions");
                    for(int i=0;i<temparray2.length();++i) {
                        JSONObject temp = (JSONObject)temparray2.get(i);
                        FuncOpt fo = new FuncOpt();
                        fo.FC_ID = temp.getString("FC_ID");
                        fo.FO_Show = temp.getString("FO_Show");
                        re.funcOpts.add(fo);
                    }
                    // Read last, so a reply that breaks in the car or function sections leaves
                    // CD_LicenseNumber as "".
                    re.CD_LicenseNumber = ((JSONObject)response.getJSONArray("result").get(0)).getString("CD_LicenseNumber");
                }
                else if(response.getInt("status") == 3) {
                    //未找到相關車輛顯示資料
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetDrivingRightsDetail service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            // Same receiver rule as the other lookups: only a refused or failed connect triggers
            // it, and the partly or wholly default re is still returned.
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return re;
    }

    /*
     * 函數名稱:public static boolean uploadTestData(String Cust_ID, String Driver_ID, String DriverName, String Car_Unicode,
     *                              String Car_Number, int AlcoholConcentration, boolean IsStandard, int UsageCount,String DeviceID,
     *                              String DriverImage, boolean IsStartWork, String DriverLog_ID, Runnable receiver)
     * 參數:Cust_ID: 客戶代碼
     *      Driver_ID: 駕駛者代碼
     *      DriverName: 駕駛者資料的姓名
     *      Car_Unicode: 駕駛者駕駛的車輛代碼
     *      Car_Number: 駕駛者駕駛的車輛顯示號碼
     *      AlcoholConcentration: 酒測值
     *      IsStandard: 是否符合標準
     *      UsageCount: 酒測器的使用次數
     *      DeviceID: 裝置識別代碼
     *      DriverImage: 駕駛者照片
     *      IsStartWork: 是否為上班時的資料
     *      DriverLog_ID: 上下班記錄代碼, 空字串時不傳送
     *      receiver: 網路傳輸錯誤時呼叫函數
     * 執行結果:執行成功或失敗
     * */
    public static boolean uploadTestData(String Cust_ID, String Driver_ID, String DriverName, String Car_Unicode,
            String Car_Number, int AlcoholConcentration, boolean IsStandard, int UsageCount,String DeviceID,
            String DriverImage, boolean IsStartWork, String DriverLog_ID, Runnable receiver) {
        // Becomes true only when the server answers status 1. Every other outcome, including the
        // server-error exception thrown below, returns false.
        boolean re = false;
        try {
            // JSON ignores the newlines and indentation in the template. The DriverLog_ID member,
            // with its trailing comma, is included only when DriverLog_ID is non-empty. A null
            // DriverLog_ID throws NullPointerException here, so the method returns false without
            // running the receiver. The Driver_ID placeholder is unquoted, so the caller must pass
            // number text: 42 yields "Driver_ID": 42.
            String requestJsonFormat
                    = "{\n" +
                    "  \"MethodName\": \"InsertPhysiologicalData\",\n" +
                    "    \"Cust_ID\": \"" +"##_1_##"+ "\",\n" +
                    "    \"Driver_ID\": " +"##_2_##"+ ",\n" +
                    "    \"DriverName\": \"" +"##_3_##"+ "\",\n" +
                    "    \"Car_Unicode\": \"" +"##_4_##"+ "\",\n" +
                    "    \"Car_Number\": \"" +"##_5_##"+ "\",\n" +
                    "    \"HaveAlcohol\": " +"##_6_##"+ ",\n" +
                    "    \"IsStartWork\": " +"##_6a_##"+ ",\n" +
                    (DriverLog_ID.length() > 0?
                            "\"DriverLog_ID\": " + "\"" +"##_6b_##"+ "\""+",\n":"")+
                    "    \"AlcoholData\": {\n" +
                    "      \"AlcoholConcentration\": " +"##_7_##"+ ",\n" +
                    "      \"IsStandard\": " +"##_8_##"+ ",\n" +
                    "      \"UsageCount\": " +"##_9_##"+ ",\n" +
                    "      \"DeviceID\": \"" +"##_10_##"+ "\",\n" +
                    "      \"DriverImage\": \"" +"##_11_##"+ "\"\n" +
                    "    }\n" +
                    "}";
            // The order of the replace calls does not matter because no placeholder occurs inside
            // another; for example, ##_1_## is not a substring of ##_10_##, and ##_6_## is not one
            // of ##_6a_##. HaveAlcohol is always true. Ints and booleans go in unquoted via
            // toString, and every text value goes through jsonEscape. When DriverLog_ID was empty,
            // the ##_6b_## replace finds nothing.
            String httpBodyDataFormat = requestJsonFormat.replace("##_1_##", jsonEscape(Cust_ID))
                    .replace("##_2_##",   Driver_ID)
                    .replace("##_3_##",   jsonEscape(DriverName))
                    .replace("##_4_##",   jsonEscape(Car_Unicode))
                    .replace("##_5_##",   jsonEscape(Car_Number))
                    .replace("##_6_##",   Boolean.toString(true))
                    .replace("##_7_##",   Integer.toString(AlcoholConcentration))
                    .replace("##_8_##", Boolean.toString(IsStandard))
                    .replace("##_9_##",    Integer.toString(UsageCount))
                    .replace("##_10_##",jsonEscape(DeviceID))
                    .replace("##_11_##",jsonEscape(DriverImage))
                    .replace("##_6a_##", Boolean.toString(IsStartWork))
                    .replace("##_6b_##", jsonEscape(DriverLog_ID))
                    ;
            // Unlike the lookups, this call sends the JSON through httpRequest as a form body.
            // result[0] is the response text and result[1] is the exact encoded body that was
            // written.
            String result[] = httpRequest(httpBodyDataFormat, SERVER_URL);
            // The body is decoded back from form encoding so the log shows readable JSON,
            // including the full DriverImage text.
            Log.d(LOG_TAG, "Service Data Access:\nUrl: "+SERVER_URL+"\nHttpBodyData(Decoded): "+URLDecoder.decode(result[1], "utf-8")+"\nResponse: "+result[0]);
            JSONObject response = new JSONObject(result[0]);
            // There is no status 3 branch here, so any status other than 1 throws. If the reply
            // also lacks "error", getString throws JSONException instead; both paths end in the
            // catch with re false.
            if(response.getInt("status") == 1) {
                //執行成功
                re = true;
            } else {
                //執行發生服務端錯誤
                throw new RuntimeException("call InsertPhysiologicalData service error:" + response.getString("error"));
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            // The test here is IOException, which is broader than ConnectException: it also covers
            // unknown hosts, timeouts and stream errors from httpRequest. The RuntimeException
            // httpRequest throws for a non-200 code does not match, so HTTP errors never run the
            // receiver.
            if(ex instanceof IOException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return re;
    }

    /*
     * 函數名稱: private static String[] httpRequest( String ParamValue, String ServerURL )
     * 參數: ParamValue: Json格式的request
     *      ServerURL: 伺服器網址
     * 執行結果: return: [0] 伺服器回應內容, [1] 送出的 http body 內容
     * */
    private static String[] httpRequest( String ParamValue, String ServerURL ) throws Exception {
        // Prints the endpoint and the JSON before encoding to standard output, separately from the
        // LOG_TAG entries.
        System.out.println("NetworkRequest: "+ServerURL+"|"+ParamValue);
        String url = ServerURL;
        URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        //add request header
        con.setRequestMethod("GET");
        // The same fixed User-Agent value is sent on every upload.
        con.setRequestProperty("User-Agent", "Mozilla/5.0");

        // The single-entry map produces the body Param=<url-encoded json>, the same field name
        // that URL_PREFIX uses in the query string for lookups.
        Map<String, String> paramsData = new HashMap<>();
        paramsData.put("Param",ParamValue);
        String urlParameters = "";
        // Must be set before getOutputStream, which opens the connection for writing the body.
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        urlParameters = getParamsString(paramsData);
        // writeBytes keeps only the low byte of each char. That is enough here because URL
        // encoding leaves only ASCII, and any non-ASCII text has already become %XX escapes of its
        // UTF-8 bytes.
        wr.writeBytes(urlParameters);
        wr.flush();
        // Closing the stream completes the body. getResponseCode then waits for the server's
        // status line.
        wr.close();
        int responseCode = con.getResponseCode();
        // Any code other than 200 throws a RuntimeException that carries the numeric code. Because
        // it is not an IOException, the receiver checks in the callers skip it.
        if (responseCode == 200)
        {
            // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();
            // readLine drops line terminators, so a multi-line reply is joined without separators.
            // JSON parsing still works because JSON strings cannot contain raw line breaks.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            // Returning the encoded body alongside the response lets callers log exactly what was
            // sent.
            return new String[]{response.toString(), urlParameters};
        }
        else
        {
            //http response不成功
            throw new RuntimeException("upload data to server but http response is not OK(=200): " +responseCode);
        }
    }

    public static String getParamsString(Map<String, String> params)
            throws UnsupportedEncodingException {
        // Encodes each key and value as UTF-8 form data and joins them as k=v&k=v. Example:
        // {Param={"a":1}} gives Param=%7B%22a%22%3A1%7D. With more than one entry the order
        // follows the map's iteration order, which HashMap does not define. A null value makes
        // URLEncoder.encode throw NullPointerException.
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            result.append("&");
        }
        String resultString = result.toString();
        // The length test guards the empty map: without it substring(0, -1) would throw, whereas
        // "" is returned as is.
        return resultString.length() > 0
                ? resultString.substring(0, resultString.length() - 1)
                : resultString;
    }

    private static String jsonEscape(String value) {
        // JSONObject.quote returns a full JSON string literal with escaped quotes, backslashes and
        // control characters, and removing its first and last characters leaves the content for
        // the template's own quotes. Example: C:\x is quoted as "C:\\x" and becomes C:\\x.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /*
    * 存取 COMPANY_AC 設定值
    * */
    public static String getSetting_COMPANY_AC(Context context){
        // All settings share the private SETTINGS file. LOGIN_PW is kept there as plain text.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" until a value has been saved under COMPANY_AC.
        return mSettings.getString("COMPANY_AC","");
    }
    public static void setSetting_COMPANY_AC(Context context, String content) {
        // commit writes to disk before returning; its boolean result is not checked.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putString("COMPANY_AC", content);
        mEditor.commit();
    }

    /*
     * 存取 LOGIN_AC 設定值
     * */
    public static String getSetting_LOGIN_AC(Context context){
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" when LOGIN_AC was never saved or has been removed.
        return mSettings.getString("LOGIN_AC","");
    }
    public static void setSetting_LOGIN_AC(Context context, String content) {
        // Passing null to putString removes the key, so the getter falls back to "" again.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putString("LOGIN_AC", content);
        mEditor.commit();
    }

    /*
     * 存取 LOGIN_PW設定值
     * */
    public static String getSetting_LOGIN_PW(Context context){
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // Reads the same file and the same way as the other text settings; the default is "".
        return mSettings.getString("LOGIN_PW","");
    }
    public static void setSetting_LOGIN_PW(Context context, String content) {
        // Replaces any earlier LOGIN_PW value synchronously through commit.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putString("LOGIN_PW", content);
        mEditor.commit();
    }

    /*
     * 存取 REMEMBER_LOGIN設定值
     * */
    public static boolean getSetting_REMEMBER_LOGIN(Context context){
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false when REMEMBER_LOGIN was never saved.
        return mSettings.getBoolean("REMEMBER_LOGIN",false);
    }
    public static void setSetting_REMEMBER_LOGIN(Context context, Boolean content) {
        // content is a boxed Boolean, so null throws NullPointerException when it is unboxed for
        // putBoolean, before anything is written.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putBoolean("REMEMBER_LOGIN", content);
        mEditor.commit();
    }

    /*
     * 存取 AUTO_LOGIN設定值
     * */
    public static boolean getSetting_AUTO_LOGIN(Context context){
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so auto login stays off on a fresh install or after the file is
        // cleared.
        return mSettings.getBoolean("AUTO_LOGIN", false);
    }
    public static void setSetting_AUTO_LOGIN(Context context, Boolean content) {
        // As with REMEMBER_LOGIN, a null content fails while unboxing and nothing is stored.
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putBoolean("AUTO_LOGIN", content);
        mEditor.commit();
    }

    /*
     * 存取 BarCodeList設定值
     * */
    public static List<String> getBarCodeList(Context context){
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        // The list is stored as one JSON array string under BarCodeList; "" means it was never
        // saved.
        String json = mSettings.getString("BarCodeList","");
        List<String> barCodeList = new ArrayList<String>();
        // An unsaved list yields a fresh empty list. Otherwise Gson parses the stored text, and
        // the TypeToken subclass keeps the List<String> element type. If setBarCodeList stored
        // null, the text is "null" and this returns null. Malformed text throws
        // JsonSyntaxException out of this method, which has no catch.
        if(!json.equals("")) {
            Gson gson = new Gson();
            List<String> list = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            return list;
        }
        else {
            return barCodeList;
        }
    }
    public static void setBarCodeList(Context context, List<String> list) {
        Gson gson = new Gson();
        // Gson turns the list into text such as ["A1","B2"]. The whole list replaces the stored
        // one, so callers must pass every barcode to keep, not only new ones.
        String json = gson.toJson(list);
        SharedPreferences mSettings = context.getSharedPreferences(SETTING_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mSettings.edit();
        mEditor.putString("BarCodeList", json);
        mEditor.commit();
    }

    /*
     * 函數名稱: getGetServerDate()
     * 參數: receiver: 網路傳輸錯誤時呼叫函數
     * */
    public static Date getGetServerDate(Runnable receiver) {
        // Stays null unless the status is 1, the result array is non-empty and its first Date
        // value parses.
        Date date = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The request carries only MethodName, so no input is escaped or substituted.
            String requestJson = "{" +
                    "\"MethodName\":\"GetServerDate\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson, "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                // Only the raw response is logged here, not the request URL.
                Log.d(LOG_TAG, result);
                JSONObject response = new JSONObject(result);
                // There is no status 3 branch: any status other than 1 throws and the method
                // returns null.
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    if(jArray.length()>0) {
                        JSONObject information = (JSONObject) jArray.get(0);
                        String dateString = information.getString("Date");
                        // The text must follow yyyy/MM/dd HH:mm:ss.SSS, with slashes, a 24-hour
                        // clock and milliseconds, for example a time part of 08:05:09.123. The
                        // pattern has no zone, so it is read in the device's default time zone. A
                        // mismatch throws ParseException, which the catch turns into a null
                        // return.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                        date = formatter.parse(dateString);
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetServerDate service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return date;
    }

    /*
     * 函數名稱: getGetAlcoholHistoryByCust(String CustId)
     * 参數: CustId: 客戶代碼, 內部會自動以當日0:0:0~23:59:59為查詢條件
     * 執行結果: return: List<AlcoholHistoryEntry> 物件
     * */
    public static List<AlcoholHistoryEntry> getGetAlcoholHistoryByCust(String CustId, Runnable receiver) {
        // An empty list is returned for status 3 and for every error; entries are added in the
        // server's order.
        List<AlcoholHistoryEntry> alcoholHistoryEntries = new ArrayList<AlcoholHistoryEntry>();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // Request bounds are written as yyyy-MM-dd HH:mm:ss, with hyphens and no milliseconds,
            // which differs from the pattern getGetServerDate parses.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String requestJson = "{" +
                    "\"MethodName\":\"GetAlcoholHistoryByCust\"," +
                    "\"CustId\":\"" +"##_1_##"+ "\"," +
                    "\"StartTime\":\""  +"##_2_##"+ "\"," +
                    "\"EndTime\":\"" +"##_3_##"+ "\"" +
                    "}";
            // Both bounds come from Tool.getAppInsideServerTime applied to a new Date, passed
            // through Tool.getNoTime for StartTime and through Tool.getLastSec for EndTime. The
            // formatted text contains no quotes, so it is inserted without jsonEscape.
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(CustId))
                    .replace("##_2_##", simpleDateFormat.format(Tool.getNoTime(Tool.getAppInsideServerTime(new Date()))))
                    .replace("##_3_##", simpleDateFormat.format(Tool.getLastSec(Tool.getAppInsideServerTime(new Date())))), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    JSONArray temparray = response.getJSONArray("result");
                    for(int i=0;i<temparray.length();++i) {
                        JSONObject temp = (JSONObject)temparray.get(i);
                        // All six values are read with getString, so IsStandard and
                        // AlcoholConcentration arrive as text even when the JSON holds a boolean
                        // or a number. A missing key throws and ends the loop.
                        AlcoholHistoryEntry entry = new AlcoholHistoryEntry(temp.getString("ID"),
                                temp.getString("Time"),
                                temp.getString("DriverName"),
                                temp.getString("CarNumber"),
                                temp.getString("IsStandard"),
                                temp.getString("AlcoholConcentration"));
                        alcoholHistoryEntries.add(entry);
                    }
                }
                else if(response.getInt("status") == 3) {
                    //未找到相關酒測記錄
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetAlcoholHistoryByCust service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return alcoholHistoryEntries;
    }

    /*
     * 函數名稱: getGetBloodPressureHistoryByCust(String CustId)
     * 参數: CustId: 客戶代碼, 內部會自動以當日0:0:0~23:59:59為查詢條件
     * 執行結果: return: List<BloodPressureHistoryEntry> 物件
     * */
    public static List<BloodPressureHistoryEntry> getGetBloodPressureHistoryByCust(String CustId, Runnable receiver) {
        // Same request shape and time bounds as the alcohol history, but sent under the
        // GetBloodPressureHistoryByCust method name.
        List<BloodPressureHistoryEntry> entries = new ArrayList<BloodPressureHistoryEntry>();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String requestJson = "{" +
                    "\"MethodName\":\"GetBloodPressureHistoryByCust\"," +
                    "\"CustId\":\"" +"##_1_##"+ "\"," +
                    "\"StartTime\":\""  +"##_2_##"+ "\"," +
                    "\"EndTime\":\"" +"##_3_##"+ "\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(CustId))
                            .replace("##_2_##", simpleDateFormat.format(Tool.getNoTime(Tool.getAppInsideServerTime(new Date()))))
                            .replace("##_3_##", simpleDateFormat.format(Tool.getLastSec(Tool.getAppInsideServerTime(new Date())))), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    JSONArray temparray = response.getJSONArray("result");
                    for(int i=0;i<temparray.length();++i) {
                        JSONObject temp = (JSONObject)temparray.get(i);
                        // HeartRate, HighPressure and LowPressure are stored as text, so any
                        // arithmetic on them needs parsing first.
                        BloodPressureHistoryEntry bhe = new BloodPressureHistoryEntry(temp.getString("ID"),
                                temp.getString("Time"),
                                temp.getString("DriverName"),
                                temp.getString("CarNumber"),
                                temp.getString("HeartRate"),
                                temp.getString("HighPressure"),
                                temp.getString("LowPressure"));
                        entries.add(bhe);
                    }
                }
                else if(response.getInt("status") == 3) {
                    //未找到相關血壓記錄
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetBloodPressureHistoryByCust service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        // The list keeps whatever was parsed before an exception, so a failure at element n still
        // returns the first n entries.
        return entries;
    }

    /*
     * 函數名稱: getPunchCardRecord(String TeamID, Runnable receiver)
     * 参數: TeamID: 客戶組別代碼, 內部會自動以當日0:0:0~23:59:59為查詢條件
     * 執行結果: return: List<PunchCardRecordEntry> 物件
     * */
    public static List<PunchCardRecordEntry> getPunchCardRecord(String TeamID, Runnable receiver) {
        List<PunchCardRecordEntry> entries = new ArrayList<PunchCardRecordEntry>();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // This request names the key Team_ID, with an underscore, where other requests use
            // TeamID; the key must match the server's spelling exactly.
            String requestJson = "{\"MethodName\":\"GetPunchCardRecordByCust\",\"Team_ID\":\"" +"##_1_##"+ "\",\"StartTime\":\""  +"##_2_##"+ "\",\"EndTime\":\"" +"##_3_##"+ "\"}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(TeamID))
                            .replace("##_2_##", simpleDateFormat.format(Tool.getNoTime(Tool.getAppInsideServerTime(new Date()))))
                            .replace("##_3_##", simpleDateFormat.format(Tool.getLastSec(Tool.getAppInsideServerTime(new Date())))), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    JSONArray temparray = response.getJSONArray("result");
                    for(int i=0;i<temparray.length();++i) {
                        JSONObject temp = (JSONObject)temparray.get(i);
                        // StartTime and EndTime here come from each record in the reply,
                        // independent of the bounds sent in the request.
                        PunchCardRecordEntry entry = new PunchCardRecordEntry(
                                temp.getString("Driver_Name"),
                                temp.getString("Car_Number"),
                                temp.getString("StartTime"),
                                temp.getString("EndTime"));
                        entries.add(entry);
                    }
                }
                else if(response.getInt("status") == 3) {
                    //未找到相關打卡記錄
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetPunchCardRecordByCust service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return entries;
    }

    /*
     * 函數名稱: public static ResultDriverLogTopStart getDriverLogTopStart(String CD_ID, String TeamID, Runnable receiver)
     * 参數: CD_ID: 駕駛者在客戶內部的工號
     *      TeamID: 客戶代碼
     * 執行結果: InOutFloag: 最近一筆上下班狀態
     *           Unicode: 車輛代碼
     *           CarNumber: 車輛號碼
     * */
    public static ResultDriverLogTopStart getDriverLogTopStart(String CD_ID, String TeamID, Runnable receiver){
        // All three fields start as "", so an empty result array or any failure returns an object
        // full of empty strings.
        ResultDriverLogTopStart re = new ResultDriverLogTopStart();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson
                    = "{" +
                    "\"MethodName\":\"GetDriverLogTopStart\"," +
                    "\"CD_ID\":\""+"##_1_##"+"\"," +
                    "\"TeamID\":\""+"##_2_##"+"\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(CD_ID))
                                                 .replace("##_2_##", jsonEscape(TeamID)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    // An empty result array is not treated as an error: re is returned unchanged.
                    if(jArray.length()>0) {
                        JSONObject information = (JSONObject) jArray.get(0);
                        // InOutFloag is required; if it is missing, the outer catch runs and the
                        // receiver check applies.
                        re.InOutFloag = information.getString("InOutFloag");
                        // The inner try keeps InOutFloag when the car fields are missing. Unicode
                        // is read first, so its absence also skips CarNumber, even when CarNumber
                        // is present.
                        try {
                            re.Unicode = information.getString("Unicode");
                            re.CarNumber = information.getString("CarNumber");
                        } catch(Exception ex) {
                            Tool.handleError(ex);
                        }
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetDriverLogTopStart service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return re;
    }

    /*
     * 函數名稱: public static ResultUpdateCarDiver getUpdateCarDiver(String car_Unicode, String Car_Driver,
     *                                                          String CD_ID, String CD_CustID, String CD_LicenseNumber,
     *                                                          String TeamID, String Line_ID, Runnable receiver);
     * 参數: car_Unicode
     *      Car_Driver
     *      CD_ID: 駕駛者在客戶內部的工號
     *      CD_CustID: 客戶代碼
     *      CD_LicenseNumber: 駕駛者的駕照號碼
     *      TeamID: 駕駛者所屬組別定義
     *      Line_ID: 空白時不傳送
     *      位址由 Tool.getAddress() 取得
     * 执行結果: return: 物件 ResultUpdateCarDiver
     * */
    public static ResultUpdateCarDiver getUpdateCarDiver(String car_Unicode, String Car_Driver, String CD_ID,
                                             String CD_CustID, String CD_LicenseNumber,
                                             String TeamID, String Line_ID, Runnable receiver){
        // Defaults of "" and an empty ResultList are returned unchanged on any failure before
        // parsing.
        ResultUpdateCarDiver ret = new ResultUpdateCarDiver();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            // The optional Line_ID member carries its own leading comma, so the JSON stays valid
            // with or without it. A value that is blank after trim, such as "  ", omits it; a null
            // Line_ID throws NullPointerException here, so the defaults are returned without
            // running the receiver.
            String requestJson
                    = "{" +
                        "\"MethodName\":\"UpdateCarDiver\"," +
                        "\"Address\":\""+"##_0_##"+"\"," +
                        "\"Car_Unicode\":\""+"##_1_##"+"\"," +
                        "\"Car_Driver\":\""+"##_2_##"+"\"," +
                        "\"CD_ID\":\""+"##_3_##"+"\"," +
                        "\"CD_CustID\":\""+"##_4_##"+"\"," +
                        "\"CD_LicenseNumber\":\""+"##_5_##"+"\"," +
                        "\"TeamID\":\""+"##_6_##"+"\"" +
                      (Line_ID.trim().length()==0?"":",\"Line_ID\":\""+"##_7_##"+"\"")+
                      "}";
            // The ##_7_## replace does nothing when Line_ID was omitted. Tool.getAddress() is
            // called at request time, and its value is escaped like the other inputs.
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(car_Unicode))
                                                 .replace("##_2_##", jsonEscape(Car_Driver))
                                                 .replace("##_3_##", jsonEscape(CD_ID))
                                                 .replace("##_4_##", jsonEscape(CD_CustID))
                                                 .replace("##_5_##", jsonEscape(CD_LicenseNumber))
                                                 .replace("##_6_##", jsonEscape(TeamID))
                                                 .replace("##_7_##", jsonEscape(Line_ID))
                                                 .replace("##_0_##", jsonEscape(Tool.getAddress()))
                    , "utf-8");

            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    //只抓第0筆資料來顯示
                    JSONObject information = (JSONObject) jArray.get(0);
                    // The status text is stored verbatim. Only exact uppercase SUCCESS and FAIL
                    // get further handling; any other value leaves UpdateMsg as "".
                    ret.UpdateResult = information.getString("UpdateResult");

                    if(ret.UpdateResult.equals("SUCCESS")) {
                        // Whether Car_Driver is empty or not, the same UpdateMsg key is read, and
                        // a missing UpdateMsg throws into the catch.
                        if(Car_Driver.length() > 0) {
                            ret.UpdateMsg = information.getString("UpdateMsg");
                        }
                        else {
                            ret.UpdateMsg = information.getString("UpdateMsg");
                        }
                    }
                    else if(ret.UpdateResult.equals("FAIL")) {
                        ret.UpdateMsg = information.getString("UpdateMsg");
                        // On FAIL only the first ResultList entry is copied. An empty or missing
                        // list throws after UpdateResult and UpdateMsg are already set, so the
                        // caller sees FAIL with an empty ResultList.
                        JSONArray ResultL = information.getJSONArray("ResultList");
                        ret.ResultList.add(new ResultUpdateCarDiver.ResultListEntry(((JSONObject)ResultL.get(0)).getString("Car_Driver"),
                                                                                    ((JSONObject)ResultL.get(0)).getString("Car_Number")));
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call UpdateCarDiver service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return ret;
    }


    /*
     * 函數名稱: public static ResultUpdateNewCarDriver getUpdateNewCarDriver(String Car_Unicode, String Car_Driver,
     *                                                          String CD_ID, String CD_CustID, String CD_LicenseNumber,
     *                                                          Runnable receiver)
     * 参數: Car_Unicode: 車輛代碼
     *      Car_Driver
     *      CD_ID: 駕駛者在客戶內部的工號
     *      CD_CustID: 客戶代碼
     *      CD_LicenseNumber: 駕駛者的駕照號碼
     *      位址由 Tool.getAddress() 取得
     * 執行結果: return: 物件 ResultUpdateNewCarDriver
     * */
    public static ResultUpdateNewCarDriver getUpdateNewCarDriver(String Car_Unicode, String Car_Driver, String CD_ID,
                                             String CD_CustID, String CD_LicenseNumber, Runnable receiver){
        // Unlike UpdateCarDiver, this request has no TeamID or Line_ID, and Address is its last
        // member.
        ResultUpdateNewCarDriver ret = new ResultUpdateNewCarDriver();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson
                    = "{" +
                    "\"MethodName\":\"UpdateNewCarDriver\"," +
                    "\"Car_Unicode\":\""+"##_1_##"+"\"," +
                    "\"Car_Driver\":\""+"##_2_##"+"\"," +
                    "\"CD_ID\":\""+"##_3_##"+"\"," +
                    "\"CD_CustID\":\""+"##_4_##"+"\"," +
                    "\"CD_LicenseNumber\":\""+"##_5_##"+"\"," +
                    "\"Address\":\"" +"##_6_##"+ "\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(Car_Unicode))
                                                 .replace("##_2_##", jsonEscape(Car_Driver))
                                                 .replace("##_3_##", jsonEscape(CD_ID))
                                                 .replace("##_4_##", jsonEscape(CD_CustID))
                                                 .replace("##_5_##", jsonEscape(CD_LicenseNumber))
                                                 .replace("##_6_##", jsonEscape(Tool.getAddress()))
                    , "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    //只抓第0筆資料來顯示
                    JSONObject information = (JSONObject) jArray.get(0);
                    // SUCCESS and FAIL both read UpdateMsg. Any other text leaves it "", and a
                    // missing UpdateMsg ends the parse in the catch.
                    ret.UpdateResult = information.getString("UpdateResult");
                    if(ret.UpdateResult.equals("SUCCESS")) {
                        ret.UpdateMsg = information.getString("UpdateMsg");
                    }
                    else if(ret.UpdateResult.equals("FAIL")) {
                        ret.UpdateMsg = information.getString("UpdateMsg");
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call UpdateNewCarDriver service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return ret;
    }


    /*
     * 函數名稱: public static ResultCheckSameCar getCheckSameCar(String Car_Unicode, String CD_ID, Runnable receiver)
     * 参數: Car_Unicode: 車輛代碼
     *      CD_ID: 駕駛者的識別代碼
     * 執行結果: return: 物件 ResultCheckSameCar
     * */
    public static ResultCheckSameCar getCheckSameCar(String Car_Unicode, String CD_ID, Runnable receiver){
        // Driver_Name stays "" unless the reply reports a conflict and carries a name in one of
        // the two places read below.
        ResultCheckSameCar ret = new ResultCheckSameCar();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson
                    = "{" +
                    "\"MethodName\":\"CheckSameCar\"," +
                    "\"Car_Unicode\":\""+"##_1_##"+"\"," +
                    "\"CD_ID\":\""+"##_2_##"+"\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(Car_Unicode))
                            .replace("##_2_##", jsonEscape(CD_ID)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    //只抓第0筆資料來顯示
                    JSONObject information = (JSONObject) jArray.get(0);
                    ret.UpdateResult = information.getString("UpdateResult");
                    // Boolean.parseBoolean counts only "true", in any case, as true. Text such as
                    // SUCCESS, 1 or FAIL counts as false and starts the driver-name lookup.
                    if(!Boolean.parseBoolean(ret.UpdateResult)) {
                        try {
                            // Each lookup has its own try, so a missing Driver_Name leaves "" and
                            // the ResultList fallback still runs.
                            ret.Driver_Name = information.getString("Driver_Name");
                        } catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                        try {
                            // The fallback runs only when Driver_Name is still empty. It takes
                            // element 0 of ResultList through toString, which gives the plain text
                            // for a string element and the JSON text for an object element.
                            if(ret.Driver_Name.length()==0)
                                ret.Driver_Name = information.getJSONArray("ResultList").get(0).toString();
                        }
                        catch (Exception ex) {
                            Tool.handleError(ex);
                        }
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call CheckSameCar service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return ret;
    }

    /*
     * 函數名稱: public static ResultUpdateTimeSameCar getUpdateTimeSameCar(String Car_Unicode, String CD_ID, Runnable receiver)
     * 参數: Car_Unicode: 車輛代碼
     *      CD_ID: 駕駛者的識別代碼
     * 執行結果: return: 物件 ResultUpdateTimeSameCar
     * */
    public static ResultUpdateTimeSameCar getUpdateTimeSameCar(String Car_Unicode, String CD_ID, Runnable receiver){
        // UpdateMsg stays "" unless the server answers FAIL.
        ResultUpdateTimeSameCar ret = new ResultUpdateTimeSameCar();
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson
                    = "{" +
                    "\"MethodName\":\"UpdateTimeSameCar\"," +
                    "\"Car_Unicode\":\"" +"##_1_##"+ "\"," +
                    "\"CD_ID\":\""  +"##_2_##"+ "\"" +
                    "}";
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(Car_Unicode))
                            .replace("##_2_##", jsonEscape(CD_ID)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                if(response.getInt("status") == 1) {
                    //執行成功
                    JSONArray jArray = response.getJSONArray("result");
                    //只抓第0筆資料來顯示
                    JSONObject information = (JSONObject) jArray.get(0);
                    ret.UpdateResult = information.getString("UpdateResult");
                    // SUCCESS and off, in any case because of toLowerCase, only store
                    // UpdateResult. Any other value is also stored without further reads.
                    if(ret.UpdateResult.equals("SUCCESS")) {
                    }
                    else if(ret.UpdateResult.equals("FAIL")) {
                        ret.UpdateMsg = information.getString("UpdateMsg");
                    } else if(ret.UpdateResult.toLowerCase().equals("off")) {
                    }
                } else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call UpdateTimeSameCar service error:" + response.getString("error"));
                }
            } else {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return ret;
    }

    /*
     * 函數名稱: public static boolean CheckEUPBarCode(String BarCode, Runnable receiver)
     * 参數: BarCode: 主機條碼
     *      receiver: 網路傳輸錯誤時呼叫函數
     * 執行結果: return: 伺服器回應的 Status 為 true 時回傳 true
     * */
    public static boolean CheckEUPBarCode(String BarCode, Runnable receiver){
        // Only an explicit true Status in the first result object sets this to true. Status 3, an
        // empty result and every error return false.
        boolean re = false;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            String requestJson
                    = "{" +
                    "\"MethodName\":\"CheckAlcoholBarCode\"," +
                    "\"BarCode\":\""+"##_1_##"+"\"" +
                    "}";
            // The barcode is escaped like any other text input before the JSON is URL-encoded.
            String url = URL_PREFIX +
                    URLEncoder.encode(requestJson.replace("##_1_##", jsonEscape(BarCode)), "utf-8");
            HttpGet httpGet = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            if (httpResponse.getStatusLine().getStatusCode() == 200)
            {
                //執行成功
                HttpEntity httpEntity = httpResponse.getEntity();
                String result = EntityUtils.toString(httpEntity);
                Log.d(LOG_TAG, "Service Data Access:\nUrl: "+url+"\nDecoded-Url: "+URLDecoder.decode(url, "utf-8")+"\nResponse: "+result);
                JSONObject response = new JSONObject(result);
                Log.d(LOG_TAG, "\u6aa2\u67e5\u4e3b\u6a5f\u689d\u78bc");
                if(response.getInt("status") == 1) {
                    JSONArray jArray = response.getJSONArray("result");
                    if(jArray.length()>0) {
                        JSONObject information = (JSONObject) jArray.get(0);
                        // has prevents an exception when Status is absent and gives false. A value
                        // that getBoolean cannot read as a boolean still throws, ending with re
                        // false.
                        re = information.has("Status") && information.getBoolean("Status");
                    }
                }
                else if(response.getInt("status") == 3) {
                    //未找到相關條碼資料
                }
                else {
                    //執行發生服務端錯誤
                    throw new RuntimeException("call GetAlcoholHistoryByCust service error:" + response.getString("error"));
                }
            }
            else
            {
                //http response不成功
                throw new RuntimeException("http response error: "+String.valueOf(httpResponse.getStatusLine()) );
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof ConnectException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return re;
    }

    /*
     * 函數名稱: public static boolean InsertPhysiologicalData(InsertPhysiological physiological, Runnable receiver)
     * 参數: physiological: 要上傳的生理資料
     *      receiver: 網路傳輸錯誤時呼叫函數
     * 執行結果: 執行成功或失敗
     * */
    public static boolean InsertPhysiologicalData(InsertPhysiological physiological, Runnable receiver) {
        // Shares the upload path of uploadTestData: the body is sent through httpRequest, and the
        // receiver runs for any IOException.
        boolean re = false;
        try {
            // The string from physiological.getJason() becomes the Param value and is URL-encoded
            // by httpRequest, so it must be plain JSON text, not already encoded.
            String result[] = httpRequest(physiological.getJason(), SERVER_URL);
            Log.d(LOG_TAG, "Service Data Access:\nUrl: "+SERVER_URL+"\nHttpBodyData(Decoded): "+URLDecoder.decode(result[1], "utf-8")+"\nResponse: "+result[0]);
            JSONObject response = new JSONObject(result[0]);
            if(response.getInt("status") == 1) {
                //執行成功
                re = true;
            } else {
                //執行發生服務端錯誤
                throw new RuntimeException("call InsertPhysiologicalData service error:" + response.getString("error"));
            }
        } catch (Exception ex) {
            Tool.handleError(ex);
            if(ex instanceof IOException) {
                if(receiver!=null)
                    receiver.run();
            }
        }
        return re;
    }

    /**
     * Filled by getUpdateTimeSameCar; UpdateMsg is set only for FAIL.
     */
    public static class ResultUpdateTimeSameCar {
        public String UpdateResult = "";
        public String UpdateMsg = "";
    }

    /**
     * UpdateResult holds the raw text that getCheckSameCar tests with parseBoolean; Driver_Name
     * stays "" unless that test was false and a name was found.
     */
    public static class ResultCheckSameCar {
        public String UpdateResult = "";
        public String Driver_Name = "";
    }

    /**
     * Filled by getUpdateNewCarDriver; both fields stay "" when the call fails before parsing.
     */
    public static class ResultUpdateNewCarDriver {
        public String UpdateResult = "";
        public String UpdateMsg = "";
    }

    /**
     * Filled by getUpdateCarDiver. ResultList holds at most one entry, added only when
     * UpdateResult is FAIL.
     */
    public static class ResultUpdateCarDiver {
        public String UpdateResult = "";
        public String UpdateMsg = "";
        public List<ResultListEntry> ResultList = new ArrayList<ResultListEntry>();
        public static class ResultListEntry{
            public String Car_Driver = "";
            public String Car_Number = "";
            /**
             * Stores the two strings read from the first ResultList entry of a FAIL reply.
             */
            public ResultListEntry(String Car_Driver, String Car_Number){
                this.Car_Driver = Car_Driver;
                this.Car_Number = Car_Number;
            }
        }
    }

    /***********************************************************************************************************
     * 訊息協定定義區
     *  1. 各個函數外部可能需要明白的資訊
     *  2. 服務端提供www服務所使用的外部描述
     *  3. 要以服務端程式碼為準, 以下資料只是用以做為描述之用, 內容不一定正確, 需要修正;特別是變數型態
     ***********************************************************************************************************/
    public static class ResultDriverLogTopStart {
        /**
         * Spelled exactly like the server key InOutFloag, which getDriverLogTopStart copies into
         * it.
         */
        public String InOutFloag = "";
        public String Unicode = "";
        public String CarNumber = "";
    }

    /**
     * Holds only cars whose CS_Show was true, all function options, and the license number, each
     * with an empty default.
     */
    public static class ResultGetDrivingRightsDetail {
        public List<Car> cars = new ArrayList<Car>();
        public List<FuncOpt> funcOpts = new ArrayList<FuncOpt>();
        public String CD_LicenseNumber = "";
        /**
         * Scans funcOpts in order and returns at the first FC_ID whose integer value equals fc_id.
         * Example: FC_IDs "3" and "7" with fc_id 7 give true, and an empty list gives false. A
         * non-numeric FC_ID makes Integer.parseInt throw NumberFormatException, which nothing here
         * catches.
         */
        public boolean contains_FC_ID(int fc_id)
        {
            for(FuncOpt fo: this.funcOpts) {
                if(Integer.parseInt(fo.FC_ID) == fc_id) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * The fields are package-private, so only code in eup.com.liquortest.model reads them. Both
     * keep the server values as text: FC_ID is parsed only by contains_FC_ID, and FO_Show is never
     * converted here.
     */
    public static class FuncOpt {
        String FO_Show = "";
        String FC_ID = "";
    }

}
