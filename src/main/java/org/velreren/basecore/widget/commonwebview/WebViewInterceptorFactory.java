/*
 * Shares one process-wide URL interceptor through a lazily created singleton: the holder class
 * builds the instance the first time get() runs, setUrlInterceptor replaces the interceptor, and
 * getUrlInterceptor falls back to one that returns each URL unchanged.
 */
package org.velreren.basecore.widget.commonwebview;

public class WebViewInterceptorFactory {

    private static class SingletonHolder {
        private static WebViewInterceptorFactory instance = new WebViewInterceptorFactory();
    }

    public static WebViewInterceptorFactory get() {
        return SingletonHolder.instance;
    }

    private WebViewCallBack.IUrlInterceptor urlInterceptor;

    private WebViewInterceptorFactory() {
    }

    public WebViewCallBack.IUrlInterceptor getUrlInterceptor() {
        // Creates the pass-through interceptor on first use and keeps it.
        if (urlInterceptor == null) {
            urlInterceptor = new WebViewCallBack.IUrlInterceptor() {
                @Override
                public String intercept(String url) {
                    return url;
                }
            };
        }
        return urlInterceptor;
    }

    /**
     * Passing null makes the next getUrlInterceptor call install a fresh pass-through interceptor.
     */
    public void setUrlInterceptor(WebViewCallBack.IUrlInterceptor urlInterceptor) {
        this.urlInterceptor = urlInterceptor;
    }
}
