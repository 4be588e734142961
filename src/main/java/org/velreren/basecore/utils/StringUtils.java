/*
 * String helpers, mainly for merging query parameters into a URL.
 */
package org.velreren.basecore.utils;

import android.net.Uri;

import java.util.Map;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        // The literal text null, in any letter case, also counts as empty.
        return str == null || str.length() == 0 || "null".equalsIgnoreCase(str);
    }

    public static String maskNull(String str) {
        return str == null ? "" : str;
    }

    /**
     * 把参数追加到 url 上；已有的同名参数被替换，其余参数原样保留（不重新编码，a+b 仍是 a+b）
     */
    public static String appendOrReplaceUrlParameter(String url, Map<String, String> params) {
        if (isEmpty(url) || params == null || params.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        StringBuilder query = new StringBuilder();
        String encodedQuery = uri.getEncodedQuery();
        // Existing pairs keep their encoded form; only their names are decoded, to compare them
        // with the new keys.
        for (String pair : encodedQuery == null ? new String[0] : encodedQuery.split("&")) {
            int index = pair.indexOf('=');
            // Empty segments, such as the one in a=1&&b=2, are dropped.
            if (pair.length() > 0 && !params.containsKey(Uri.decode(index < 0 ? pair : pair.substring(0, index)))) {
                query.append(query.length() > 0 ? "&" : "").append(pair);
            }
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // New keys and values are encoded, so ?a=1&b=2 merged with b set to "x y" gives
            // ?a=1&b=x%20y.
            query.append(query.length() > 0 ? "&" : "").append(Uri.encode(entry.getKey()))
                    .append('=').append(Uri.encode(entry.getValue()));
        }
        return uri.buildUpon().encodedQuery(query.toString()).build().toString();
    }
}
