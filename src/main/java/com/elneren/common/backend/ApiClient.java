/*
 * Sends the app's backend requests as JSON over an asynchronous HTTP client: a login, an
 * activation check, a cube state query and four room mode changes. One static client and one
 * static Session are shared by every call, so headers set on the client stay for all later
 * requests. The session token is supplied from outside through setSessionToken, and every call
 * except login then sends it as the SessionToken header. Each URL is the configured base URL
 * followed by an endpoint name, and responses reach the caller only through the handler it passes
 * in.
 */
package com.elneren.common.backend;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.elneren.common.R;
import com.elneren.common.model.Configuration;
import com.elneren.common.model.Session;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient{

    /**
     * Endpoint names, appended to the configured base URL by getAbsoluteUrl.
     */
    private static final String LOGIN= "login";
    private static final String CHECK_PRODUCT_ACTIVATION = "checkProductActivation";
    private static final String MAX_CUBE_STATE = "maxCubeState";
    private static final String SET_ROOM_PERMANENT_MODE = "setRoomPermanentMode";
    private static final String SET_ROOM_TEMPORARY_MODE = "setRoomTemporaryMode";
    private static final String SET_ROOM_AUTO_MODE = "setRoomAutoMode";
    private static final String SET_ROOM_AUTO_MODE_WITH_TEMPERATURE = "setRoomAutoModeWithTemperature";

    private static final String USER_NAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    /**
     * Header name under which the stored session token goes out with every request except login.
     */
    private static final String SESSION_TOKEN_KEY = "SessionToken";
    private static final String HTTP_AUTH_HEADER_KEY = "Authorization";
    private static final String HTTP_AUTH_HEADER_VALUE = "Basic ";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String ROOM_ID_KEY = "roomId";
    private static final String TEMPERATURE_KEY = "temperature";
    private static final String DATE_KEY = "date";

    /**
     * Shared by all methods; a header added here stays on the client for every later request until
     * it is removed.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient();
    /**
     * Holds the token that each request method copies into the header just before sending.
     */
    private static final Session session = new Session();

    /**
     * Posts the username and password as a JSON body to the login endpoint. This method stores no
     * token itself; the caller's handler gets the response. If building the JSON fails, the stack
     * trace is printed and no request is sent.
     */
    public static void login(Context context, String username, String password, AsyncHttpResponseHandler responseHandler) {
        Log.d("### dev", "login: username >> " + username);
        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put(USER_NAME_KEY, username);
            jsonParams.put(PASSWORD_KEY, password);
            String message = jsonParams.toString();
            entity = new StringEntity(message, "UTF-8");
            String httpBasicAuth = context.getString(R.string.EQhttpBasicAuth);

            // add HTTP basic auth header
            if (!httpBasicAuth.isEmpty()) {
                client.addHeader(HTTP_AUTH_HEADER_KEY, HTTP_AUTH_HEADER_VALUE + httpBasicAuth);
            }
            client.post(context, getAbsoluteUrl(LOGIN), entity, CONTENT_TYPE_JSON, responseHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void productActivation(AsyncHttpResponseHandler responseHandler) {
        // Removing before adding ensures the header carries only the token currently held in the
        // session.
        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());
        // A GET with no body; only the session token header identifies the caller.
        client.get(getAbsoluteUrl(CHECK_PRODUCT_ACTIVATION), responseHandler);
    }

    public static void maxCubeState(AsyncHttpResponseHandler responseHandler) {
        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

        Log.i("### dev", "session token present >> " + (session.getSessionToken() != null));

        client.get(getAbsoluteUrl(MAX_CUBE_STATE), responseHandler);
    }

    /**
     * Posts the room id and temperature to set a permanent temperature; for example room 3 at 21.5
     * sends {"roomId":3,"temperature":21.5}.
     */
    public static void setRoomPermanentMode(int roomId, float temperature, Context context, AsyncHttpResponseHandler responseHandler) {
        Log.d("### dev", "setRoomPermanentMode: roomId >> " + roomId + ", temperature >> " + temperature);

        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {

            jsonParams.put(ROOM_ID_KEY, roomId);
            jsonParams.put(TEMPERATURE_KEY, temperature);
            String message = jsonParams.toString();
            entity = new StringEntity(message);

        } catch (JSONException | UnsupportedEncodingException  e) {
            e.printStackTrace();
        }
        client.post(context, getAbsoluteUrl(SET_ROOM_PERMANENT_MODE), entity, CONTENT_TYPE_JSON, responseHandler);
    }

    /**
     * Same body as permanent mode plus a date field; localDateTime is sent exactly as given, so
     * the caller must format it the way the backend expects.
     */
    public static void setRoomTemporaryMode(int roomId, float temperature, String localDateTime, Context context, AsyncHttpResponseHandler responseHandler) {
        Log.d("### dev", "setRoomTemporaryMode: roomId >> " + roomId + ", temperature >> " + temperature + ", date >> " + localDateTime);

        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put(ROOM_ID_KEY, roomId);
            jsonParams.put(TEMPERATURE_KEY, temperature);
            jsonParams.put(DATE_KEY, localDateTime);

            String message = jsonParams.toString();
            entity = new StringEntity(message);

            Log.e("### dev", "Message: "+message + " StringEnitiy: "+entity);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(context, getAbsoluteUrl(SET_ROOM_TEMPORARY_MODE), entity, CONTENT_TYPE_JSON, responseHandler);
    }

    /**
     * Puts the room back on its schedule; the body carries only roomId, e.g. {"roomId":3}.
     */
    public static void setRoomAutoMode(int roomId, Context context, AsyncHttpResponseHandler responseHandler) {
        Log.d("### dev", "setRoomAutoMode: roomId >> " + roomId);

        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

        Log.i("### dev", "session token present >> " + (session.getSessionToken() != null));


        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put(ROOM_ID_KEY, roomId);

            String message = jsonParams.toString();
            entity = new StringEntity(message, "UTF-8");

            Log.i("### dev", "message >> " + message);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        client.post(context, getAbsoluteUrl(SET_ROOM_AUTO_MODE), entity, CONTENT_TYPE_JSON, responseHandler);
    }

    /**
     * Sends the same roomId and temperature body as permanent mode, but to the
     * auto-mode-with-temperature endpoint.
     */
    public static void setRoomAutoModeWithTemperature(int roomId, float temperature, Context context, AsyncHttpResponseHandler responseHandler) {
        Log.d("### dev", "setRoomAutoModeWithTemperature: roomId >> " + roomId + ", temperature >> " + temperature);

        client.removeHeader(SESSION_TOKEN_KEY);
        client.addHeader(SESSION_TOKEN_KEY, session.getSessionToken());

        JSONObject jsonParams = new JSONObject();
        StringEntity entity = null;
        try {
            jsonParams.put(ROOM_ID_KEY, roomId);
            jsonParams.put(TEMPERATURE_KEY, temperature);
            String message = jsonParams.toString();
            entity = new StringEntity(message);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        client.post(context, getAbsoluteUrl(SET_ROOM_AUTO_MODE_WITH_TEMPERATURE), entity, CONTENT_TYPE_JSON, responseHandler);
    }

    /**
     * Plain concatenation, so the base URL must end with its separator: a base ending in "/" plus
     * "login" gives ".../login".
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("### dev", " url test >> " + Configuration.getConfigBaseUrl() + relativeUrl);
        return Configuration.getConfigBaseUrl() + relativeUrl;
    }

    public static void setSessionToken(String sessionToken) {
        session.setSessionToken(sessionToken);
    }

    /**
     * After a reset, later requests send no token until setSessionToken is called again.
     */
    public static void resetSessionToken() {
        session.setSessionToken(null);
    }

}
