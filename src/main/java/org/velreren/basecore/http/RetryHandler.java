package org.velreren.basecore.http;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.velreren.basecore.debug.DebugConfig;

/**
 * Decides whether a failed request should be retried, and waits before a retry.
 */
public class RetryHandler {

    // Retry if these are the exceptions
    private final static HashSet<Class<?>> exceptionWhitelist = new HashSet<Class<?>>();
    // Don't retry if these are the exceptions
    private final static HashSet<Class<?>> exceptionBlacklist = new HashSet<Class<?>>();
   
    static {

        // Retry if the server dropped connection on us
        exceptionWhitelist.add(NoHttpResponseException.class);
        
        // retry-this, since it may happen as part of a Wi-Fi to 3G failover
        exceptionWhitelist.add(UnknownHostException.class);

        // retry-this, since it may happen as part of a Wi-Fi to 3G failover
        exceptionWhitelist.add(SocketException.class);

        // never retry SSL handshake failures
        exceptionBlacklist.add(SSLException.class);
    }
    
    private static final String TAG = "RetryHandler";

    /**
     * Decides whether to retry, and when it does, sleeps on the calling thread before returning
     * true. An exception in neither list is retried, because retry starts as true.
     */
    public static boolean retryRequest(IOException   exception
            , int  executionCount, int maxRetryCount, int retryInterval) {
        boolean retry = true;
        String falseReasonStr = null;
         
        // Debug only. Takes the caller's name from the frame just after the first frame whose
        // method name contains "retryRequest".
        if ( DebugConfig.isDebug() ) {
        	String invokeMethodName = null;
        	StackTraceElement[] eles = Thread.currentThread().getStackTrace();
        	for ( int i = 0; i < eles.length; ++i ) {
        		if ( eles[i].getMethodName().contains("retryRequest") ) {
        			invokeMethodName = eles[i + 1].getMethodName();
        			break;
        		}
        	}
        	Log.d(TAG, "retryStart, Thread: " + Thread.currentThread().getName() 
        			+ " executionCount: " + executionCount + " exception: " + exception.getClass().getSimpleName()
        			+ " invokeMethodName: " + invokeMethodName);
        }

        // The count is checked first, so once executionCount exceeds maxRetryCount even
        // whitelisted exceptions stop retrying.
        if(executionCount > maxRetryCount){ 
            retry = false;
            falseReasonStr = "重试次数达到最大值";
        }else if (isInList(exceptionWhitelist, exception)) {
            // immediately retry if error is whitelisted
            retry = true;
        } else if (isInList(exceptionBlacklist, exception)) {
            // immediately cancel retry if the error is blacklisted
            retry = false;
            falseReasonStr = "在黑名单里面";
        }
        if(retry){
    		//重试连接前休眠一定的时间
    		long retryDelay = retryInterval * executionCount + (int)(Math.random() * 1000)                                ;
    		
    		
    		// The wait grows with the attempt number plus 0 to 999 ms of random jitter. For
    		// example, an interval of 1500 and a count of 2 give 3000 to 3999 ms. Any value above
    		// 10000 ms is clamped to 10 s.
    		retryDelay = retryDelay > 10000 ? 10000 : retryDelay ; //最长间隔为10s。
    		 DebugConfig.Log.d(TAG, "retry interval1 is: " + (retryInterval * executionCount) );
    		 DebugConfig.Log.d(TAG, "retry interval2 is: " + retryDelay );
             try {
				// An interrupt during the wait cancels the retry instead of retrying early.
				Thread.sleep( retryDelay );
			} catch (InterruptedException e) {
				DebugConfig.Log.d(TAG, "InterruptedException: " + e  );
				e.printStackTrace();
				retry = false;
			}  
       }else{
       	if(DebugConfig.isDebug()) {
       		exception.printStackTrace();
       	}
       }
        
        if ( DebugConfig.isDebug() ) {
        	Log.d(TAG, "retryEnd, retry:  " + retry + " thread: " + Thread.currentThread().getName() + " falseReason: " + falseReasonStr);
        }

        return retry;
    }

    /**
     * Uses isInstance, so subclasses match too: ConnectException counts as a SocketException. A
     * null error matches nothing.
     */
    protected static boolean isInList(HashSet<Class<?>> list, Throwable error){
    	for (Iterator<Class<?>> it = list.iterator(); it.hasNext(); ) {
    		Class<?> exceptionClass = it.next();
    		if(exceptionClass.isInstance(error)) {
    			return true;
    		}
    	}
        return false;
    }

}
