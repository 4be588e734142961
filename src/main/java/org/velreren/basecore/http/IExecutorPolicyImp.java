/*
 * Picks the thread pool for each request: URLs matching a fixed set of logging addresses go to a
 * separate pingback pool and all others to a default pool. As a side effect, getExecutor also sets
 * a request's priority when its URL matches an entry of priorityMap.
 */
package org.velreren.basecore.http;

import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

class IExecutorPolicyImp implements AsyncHttpClient.IExecutorPolicy {
	
	/**
	 * Maps a URL to the priority set in getExecutor; it holds only the single entry added below.
	 */
	private static final Map<String, Integer> priorityMap;
	
	private static final Set<String> pingbackUrls;
	static { 
		priorityMap = new HashMap<String, Integer>(); 
		
		pingbackUrls = new HashSet<String>();
		pingbackUrls.add("http://msg.pingback.example");
		pingbackUrls.add("http://msg.video.example");
		pingbackUrls.add("http://mbdlog.example");
		pingbackUrls.add("http://irs01.com");
		pingbackUrls.add("http://ifacelog.example");
		pingbackUrls.add("http://nl.rcd.example");
		pingbackUrls.add("http://l.rcd.example");
		pingbackUrls.add("http://iface.example/api/getNewAdInfo");
		priorityMap.put("http://irs01.com", AsyncHttpRequest.PRIORITY_HIGH);
	}
	
	private ThreadPoolExecutor mDefaultThreadPool;
	private ThreadPoolExecutor mPingbackThreadPool;
	
	
	public IExecutorPolicyImp() {
		mDefaultThreadPool = ThreadPoolFactory.createThreadPool(16, HttpManager.CPU_COUNT * 2 + 2
				, HttpManager.CPU_COUNT * 8, "AsyncHttp Default Task: ", 10);
		mPingbackThreadPool = ThreadPoolFactory.createThreadPool(32, HttpManager.CPU_COUNT
				, HttpManager.CPU_COUNT * 2, "AsyncHttp Pingback Task: ", 1);
		// allowCoreThreadTimeOut exists only from API level 9, so on older devices idle core
		// threads are kept alive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mDefaultThreadPool.allowCoreThreadTimeOut(true);
			mPingbackThreadPool.allowCoreThreadTimeOut(true);
		}
	}
	
	@Override
	public ExecutorService getExecutor(AsyncHttpRequest uriRequest) {
		ExecutorService executor = null;
		for (String url : pingbackUrls) {
			if (uriRequest.matchUrl(url)) {
				executor = mPingbackThreadPool;
				break;
			}
		}
		
		for (Map.Entry<String, Integer> entry : priorityMap.entrySet()) {
			if (uriRequest.matchUrl(entry.getKey())) {
				uriRequest.setPriority(entry.getValue());
				break;
			}
		}
		// If no pingback URL matched, executor is still null and the default pool is returned.
		return executor == null ? mDefaultThreadPool : executor;
	}

}
