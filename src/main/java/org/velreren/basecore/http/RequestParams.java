/*
 * Collects request parameters and turns them into either a URL query string or an HTTP entity for
 * a POST body. String pairs live in urlParams and feed both getParamString and the form entity; of
 * the streams, getEntity reads only the one stored under POST_INPUT_STREAM_ONLY; raw bytes take
 * precedence over everything else. LinkedHashMap keeps insertion order, so the encoded output
 * follows the order of the put calls.
 */
package org.velreren.basecore.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 请求参数：GET 时拼到 url 上，POST 时作为表单提交；
 * 也可以用整块字节或输入流（键 POST_INPUT_STREAM_ONLY）作为 POST 的全部内容。
 */
public class RequestParams {
    private static final String ENCODING = "UTF-8";
    private static final String POST_INPUT_STREAM_ONLY = "POST_INPUT_STREAM_ONLY";

    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, InputStream> streamParams = new LinkedHashMap<String, InputStream>();
    private byte[] postBytes;

    /**
     * Null keys or values are dropped without notice; a repeated key replaces the earlier value
     * but keeps its original position.
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    public void put(String key, InputStream stream) {
        if (key != null && stream != null) {
            streamParams.put(key, stream);
        }
    }

    /**
     * Passing null clears the raw body, so getEntity falls back to the stream or the form.
     */
    public void putBytesForPost(byte[] bytes) {
        postBytes = bytes;
    }

    /**
     * 整块字节优先，其次是 POST_INPUT_STREAM_ONLY 的输入流，否则是表单
     */
    public HttpEntity getEntity(ResponseHandlerInterface progressHandler) throws IOException {
        if (postBytes != null) {
            return new ByteArrayEntity(postBytes);
        }
        InputStream stream = streamParams.get(POST_INPUT_STREAM_ONLY);
        if (stream != null) {
            // A length of -1 tells InputStreamEntity that the size is unknown.
            return new InputStreamEntity(stream, -1);
        }
        // Form fields are UTF-8 encoded; with no parameters this gives an empty form body.
        return new UrlEncodedFormEntity(getParamsList(), ENCODING);
    }

    /**
     * url 编码后的参数串，如 a=1&b=2
     */
    public String getParamString() {
        return URLEncodedUtils.format(getParamsList(), ENCODING);
    }

    private List<NameValuePair> getParamsList() {
        List<NameValuePair> list = new LinkedList<NameValuePair>();
        for (Map.Entry<String, String> entry : urlParams.entrySet()) {
            list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RequestParams)) {
            return false;
        }
        RequestParams other = (RequestParams) o;
        return urlParams.equals(other.urlParams) && streamParams.equals(other.streamParams)
                && Arrays.equals(postBytes, other.postBytes);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares; streams count by identity, because
        // InputStream does not override equals or hashCode.
        return urlParams.hashCode() + 31 * streamParams.hashCode() + Arrays.hashCode(postBytes);
    }
}
