/*
 * Turns raw response bytes, from the network or from the local cache, into a JSONObject, JSONArray
 * or plain string and hands that value to the typed callbacks. Both success paths go through
 * parseAndSend, which parses on the calling thread and then uses postRunnable to deliver
 * onSuccess, or onFailure with a null JSONObject when parsing throws JSONException. Failed
 * requests go through onFailure(byte[]), which runs the same parseJson and picks the typed
 * onFailure overload that matches the parsed shape. Subclasses override the empty callbacks and
 * may override parseResponse to build their own result object.
 */
package org.velreren.basecore.http;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析 JSON 的处理者：内容在请求线程上经 parseResponse 解析，结果交给 onSuccess(int, Header[], Object)；
 * 解析失败或请求失败时回调 onFailure 的 JSON 形式。
 */
public abstract class JsonHttpResponseHandler extends AsyncHttpResponseHandler {

    /**
     * Empty by default; response is whatever parseResponse returned, so it may be null, a JSON
     * value or a String.
     */
    public void onSuccess(int statusCode, Header[] headers, Object response) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    }

    public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString) {
    }

    @Override
    public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
        // Network results keep their real status code, are marked as not from cache, and carry a
        // cacheTimestamp of 0.
        parseAndSend(statusCode, headers, responseBody, false, 0);
    }

    /**
     * 缓存数据同样经 parseResponse 解析，状态码为 0；没有缓存时交付失败
     */
    @Override
    public void sendStringMessage(byte[] responseBody, long cacheTimestamp) {
        // A null body goes straight to the parent and bypasses parseResponse.
        if (null == responseBody) {
            super.sendStringMessage(null, cacheTimestamp);
        } else {
            parseAndSend(0, null, responseBody, true, cacheTimestamp);
        }
    }

    private void parseAndSend(final int statusCode, final Header[] headers, byte[] responseBody, boolean isFromLocal,
            long cacheTimestamp) {
        try {
            // Parsing finishes before anything is posted, so only the finished result reaches the
            // callback; the final copies let the anonymous Runnables capture these values.
            final Object response = parseResponse(responseBody, isFromLocal, cacheTimestamp);
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    onSuccess(statusCode, headers, response);
                }
            });
        } catch (final JSONException e) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    onFailure(statusCode, headers, e, (JSONObject) null);
                }
            });
        }
    }

    /**
     * 失败时的内容按 JSON 对象、JSON 数组或字符串交出
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        Object errorResponse = null;
        try {
            // A body that is not valid JSON is swallowed here and falls through to the string
            // overload.
            errorResponse = parseJson(responseBody);
        } catch (JSONException ignored) {
        }
        if (errorResponse instanceof JSONObject) {
            onFailure(statusCode, headers, error, (JSONObject) errorResponse);
        } else if (errorResponse instanceof JSONArray) {
            onFailure(statusCode, headers, error, (JSONArray) errorResponse);
        } else {
            // Reached for a plain-text body, for a null body and for a parse failure; e.g. a body
            // of Not Found arrives at the string overload.
            onFailure(statusCode, headers, error, getResponseString(responseBody, getCharset()));
        }
    }

    /**
     * 以 { 或 [ 开头的内容解析成 JSONObject 或 JSONArray，其余原样返回字符串，没有内容时返回 null
     */
    protected Object parseResponse(byte[] responseBody, boolean isFromLocal, long cacheTimeStamp) throws JSONException {
        return parseJson(responseBody);
    }

    private Object parseJson(byte[] responseBody) throws JSONException {
        String jsonString = getResponseString(responseBody, getCharset());
        if (null == jsonString) {
            return null;
        }
        jsonString = jsonString.trim();
        // Only a leading brace or bracket starts JSON parsing, checked after trimming, so "
        // [1,2]" becomes a JSONArray while "ok" is returned as the string itself.
        if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
            return new JSONTokener(jsonString).nextValue();
        }
        return jsonString;
    }
}
