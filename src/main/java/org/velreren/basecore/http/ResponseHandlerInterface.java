package org.velreren.basecore.http;

import android.content.Context;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Interface describing the methods that a Response_Handler is responsible to implement. These
 * methods are then called at different stages of the request-response process.
 */
public interface ResponseHandlerInterface {
    /**
     * This method is called when the async HTTP response has been successfully 
     * processed.
     * @param responseBody 返回的数据
     */
	void sendSuccessMessage(int httpStatusCode,Header[] headers,byte[] responseBody);
	
	/**
     * This method is called when the async HTTP response fails.
     * @param error 可抛出的异常
     * @param responseBody Response body, if any
     */
	void sendFailureMessage(int httpStatusCode,Header[] headers,byte[] responseBody, Throwable error);

	/**
	 * 发送开始下载的通知
	 */
	void sendStartMessage();
	
	/**
	 * 发送下载完毕的通知
	 */
	void sendFinishMessage();

	/**
	 * 发送下载进度的通知
	 * @param bytesWritten 一次写入的字节数
	 * @param totalSize 总共的需要写入的字节数
	 */
	void sendProgressMessage(int bytesWritten, int totalSize);

	/**
	 * 发送取消下载的通知
	 */
	void sendCancelMessage();
	
	/**
	 * 发送重试连接异常的通知
	 * @param retryNo 当前重试次数
	 */
	void sendRetryMessage(int retryNo);
	
	/**
	 * Delivers cached body bytes together with the time they were cached.
	 */
	void sendStringMessage(byte[] responseBody,long cacheTimestamp);

	/**
	 * Sets the Request URL that belongs to this handler
	 *
	 * @param url request url to which the handler belongs to
	 */
	void setRequestUrl(String url);
	
	/**
	 * Sets whether the handler is supposed to run in sync mode
	 * 
	 * @param use true when the handler should use synchronous mode
	 */
	void setUseSynchronousMode(boolean use);
	
	/**
	 * Returns true when the handler is supposed to run in sync mode
	 * 
	 * @return true when the handler is using synchronous mode
	 */
	boolean getUseSynchronousMode();

	/**
	 * Called before the response is processed.
	 * 
	 * @param instance
	 *            the handler processing the response
	 * @param response
	 *            the raw HTTP response
	 */
	void onPreProcessResponse(ResponseHandlerInterface instance, HttpResponse response);
	
	/**
	 * Called after the response is processed.
	 * 
	 * @param instance
	 *            the handler processing the response
	 * @param response
	 *            the raw HTTP response
	 */
	void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response);
	
	/**
	 * Method is designed to take in HTTP response and further process it, or process
	 * HTTP response on your own and provide following message to be passed to onSuccess/onFailure
	 * methods
	 *
	 * @param response raw response from server to process
	 * @return result of processing the response
	 */
	boolean sendResponseMessage(HttpResponse response) throws IOException;
	
	/**
	 * Return assigned cache timeout for this handler
	 *
	 * @return cache timeout in milliseconds
	 */
	long getCacheTimeout();
	
	/**
	 * Key for the cached response, used together with getCacheTimeout.
	 */
	String getCacheKey();
	
	/**
	 * Returns assigned Android context for this response handler
	 *
	 * @return context of response handler
	 */
	Context getAndroidContext();
	
	/**
	 * The fetching strategy is a plain int code.
	 */
	int getFetchingStrategy();
	
	/**
	 * Tells whether extra parameters may be appended to the request.
	 */
	boolean shouldAppendAnyParams();

}
