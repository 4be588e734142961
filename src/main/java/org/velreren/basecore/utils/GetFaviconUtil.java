/*
 * Finds an icon URL for a web page using two chained asynchronous HTTP requests. getFaviconByUrl
 * first downloads the page and scans its link tags with regular expressions. Only when that finds
 * nothing does getSiteFavicon fetch /favicon.ico on the same scheme and authority, and it accepts
 * that file when the body is non-empty. Each branch here either calls ICallBack.onResponse once,
 * with a URL or with null, or hands off to getSiteFavicon, which does.
 */
package org.velreren.basecore.utils;

import android.net.Uri;
import android.support.annotation.Nullable;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.velreren.android.corejar.debug.DebugLog;
import org.velreren.basecore.http.HttpManager;

/**
 * 查找网页的图标地址：先找网页声明的 icon（link rel="icon"），没有时用站点的 /favicon.ico，都没有时为 null
 */
public class GetFaviconUtil {
    private static final String TAG = "GetFaviconUtil";
    /**
     * Matches a whole link tag, in any letter case, up to the first closing angle bracket.
     */
    private static final Pattern LINK_TAG = Pattern.compile("<link\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the attribute name in group 1 and its value in group 2 if double-quoted, group 3 if
     * single-quoted, or group 4 if unquoted.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    public interface ICallBack {
        void onResponse(@Nullable String iconUrl);
    }

    private static class SingletonHolder {
        private static GetFaviconUtil instance = new GetFaviconUtil();
    }

    public static GetFaviconUtil getInstance() {
        return SingletonHolder.instance;
    }

    private GetFaviconUtil() {
    }

    public void getFaviconByUrl(final String url, final ICallBack callBack) {
        // Only absolute http or https URLs with a host go on; anything else reports null at once,
        // on the calling thread.
        final Uri uri = StringUtils.isEmpty(url) ? null : Uri.parse(url);
        if (uri == null || StringUtils.isEmpty(uri.getHost())
                || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            callBack.onResponse(null);
            return;
        }
        HttpManager.getInstance().httpRawBytes(new HttpManager.RawBytesRequest(null, url) {
            @Override
            protected void onResult(int statusCode, Header[] headers, byte[] response, Throwable error) {
                String iconUrl = null;
                if (error == null && response != null) {
                    // The page is decoded as UTF-8 whatever charset it declares.
                    iconUrl = findIconInPage(url, new String(response, Charset.forName("UTF-8")));
                }
                if (iconUrl != null) {
                    callBack.onResponse(iconUrl);
                } else {
                    getSiteFavicon(uri.getScheme() + "://" + uri.getEncodedAuthority() + "/favicon.ico", callBack);
                }
            }

            @Override
            protected boolean isSuccessData(byte[] response) {
                return response != null;
            }
        });
    }

    private void getSiteFavicon(final String faviconUrl, final ICallBack callBack) {
        HttpManager.getInstance().httpRawBytes(new HttpManager.RawBytesRequest(null, faviconUrl) {
            @Override
            protected void onResult(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // Any non-empty body counts as found; its content type is not checked.
                boolean found = error == null && response != null && response.length > 0;
                callBack.onResponse(found ? faviconUrl : null);
            }

            @Override
            protected boolean isSuccessData(byte[] response) {
                return response != null && response.length > 0;
            }
        });
    }

    /**
     * 网页中 rel 含 icon 的 link 的 href（相对地址按网页地址补全），没有时为 null
     */
    private static String findIconInPage(String pageUrl, String html) {
        Matcher link = LINK_TAG.matcher(html);
        while (link.find()) {
            String rel = null;
            String href = null;
            Matcher attr = ATTRIBUTE.matcher(link.group());
            while (attr.find()) {
                // Exactly one of groups 2 to 4 matches, so value is never null, though a quoted
                // value may be empty.
                String value = attr.group(2) != null ? attr.group(2) : attr.group(3) != null ? attr.group(3) : attr.group(4);
                String name = attr.group(1).toLowerCase(Locale.US);
                if ("rel".equals(name)) {
                    // rel is lowercased so that Icon and ICON match; a later duplicate attribute
                    // overwrites an earlier one.
                    rel = value.toLowerCase(Locale.US);
                } else if ("href".equals(name)) {
                    href = value.trim();
                }
            }
            if (rel == null || StringUtils.isEmpty(href)) {
                continue;
            }
            // rel is split into words, so "shortcut icon" matches but "apple-touch-icon" does not.
            for (String token : rel.split("\\s+")) {
                if ("icon".equals(token)) {
                    try {
                        return new URL(new URL(pageUrl), href).toString();
                    } catch (Exception e) {
                        // A malformed href is logged, and the search goes on to the next link.
                        DebugLog.log(TAG, "bad icon href: " + href);
                    }
                }
            }
        }
        return null;
    }
}
