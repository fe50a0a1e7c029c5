/*
 * A process-wide singleton owns one Volley queue and a map from each URL to the last CachedRequest
 * made for it. newRequest wraps the caller's listeners in replaceable SuccessListener and
 * ErrorListener objects. A recreated view can then find the URL with cachedStringRequest and swap
 * in its own listeners, or null them to drop the result. Requests run through
 * RedirectReportingStack, which reports the final URL of a redirect to the request's
 * RedirectHandler on the main thread.
 */
package com.lanvino.common.util.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches web pages for the app's web views through one Volley queue. The last request of each
 * URL is kept, so that a view that is recreated (on rotation) can take over its result or, while
 * it is still running, its listeners.
 */
public class HttpRequestManager {

    private static HttpRequestManager sInstance;

    private final RequestQueue mQueue;
    private final Map<String, CachedRequest> mRequests = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized HttpRequestManager getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton does not hold the Activity
            // that first asked for it.
            sInstance = new HttpRequestManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private HttpRequestManager(Context context) {
        mQueue = Volley.newRequestQueue(context, new RedirectReportingStack());
    }

    public static HttpRequestParams newGetParams(String url, ERequestPriority priority) {
        return new HttpRequestParams(url, priority);
    }

    /** The last request made for the URL, or null. */
    @Nullable
    public synchronized CachedRequest cachedStringRequest(String url) {
        // Entries are only ever replaced, never removed, so the lookup also returns requests that
        // have already finished.
        return mRequests.get(url);
    }

    /** Starts a GET of the params' URL; it becomes the URL's cached request. */
    public synchronized void newRequest(HttpRequestParams params, Response.Listener<String> successListener,
                                        Response.ErrorListener errorListener, @Nullable RedirectHandler redirectHandler) {
        CachedRequest cached = new CachedRequest(successListener, errorListener);
        PageRequest request = new PageRequest(params, cached, redirectHandler);
        // The request delivers through the cached wrappers, and mRequest lets a later caller reach
        // the running request.
        cached.mRequest = request;
        // A second request for the same URL replaces the first in the map, while the first keeps
        // running and delivers to its own wrappers.
        mRequests.put(params.mUrl, cached);
        mQueue.add(request);
    }

    /** A request and the listeners its result goes through, which can be replaced while it runs. */
    public static class CachedRequest {
        public Request<String> mRequest;
        public final SuccessListener mSuccessListener;
        public final ErrorListener mErrorListener;

        CachedRequest(Response.Listener<String> successListener, Response.ErrorListener errorListener) {
            mSuccessListener = new SuccessListener(successListener);
            mErrorListener = new ErrorListener(errorListener);
        }
    }

    /**
     * Forwards to whatever listener is set when the result arrives, so a listener set after the
     * request started still receives it.
     */
    public static class SuccessListener implements Response.Listener<String> {
        private Response.Listener<String> mListener;

        SuccessListener(Response.Listener<String> listener) {
            mListener = listener;
        }

        /** null drops the result. */
        public void setListener(@Nullable Response.Listener<String> listener) {
            mListener = listener;
        }

        @Override
        public void onResponse(String response) {
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
    }

    /**
     * Forwards errors the same way SuccessListener forwards results.
     */
    public static class ErrorListener implements Response.ErrorListener {
        private Response.ErrorListener mListener;

        ErrorListener(Response.ErrorListener listener) {
            mListener = listener;
        }

        /** null drops the error. */
        public void setListener(@Nullable Response.ErrorListener listener) {
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                mListener.onErrorResponse(error);
            }
        }
    }

    private class PageRequest extends StringRequest {
        private final ERequestPriority mPriority;
        @Nullable private final RedirectHandler mRedirectHandler;

        PageRequest(HttpRequestParams params, CachedRequest cached, @Nullable RedirectHandler redirectHandler) {
            // Volley receives the wrappers, not the caller's listeners, and that is what lets the
            // listeners be replaced later.
            super(Method.GET, params.mUrl, cached.mSuccessListener, cached.mErrorListener);
            mPriority = params.mPriority;
            mRedirectHandler = redirectHandler;
        }

        @Override
        public Priority getPriority() {
            // Volley orders its queue by this priority first, then by arrival.
            return mPriority.mVolleyPriority;
        }

        void onRedirected(final String url) {
            if (mRedirectHandler != null) {
                // executeRequest runs on a Volley network thread, so the handler is posted to the
                // main looper.
                mMainHandler.post(() -> mRedirectHandler.onRedirect(url));
            }
        }
    }

    /** Follows redirects as HurlStack does, and tells the request the URL it ended at. */
    private static class RedirectReportingStack extends HurlStack {
        /**
         * Per thread, because each Volley network thread creates and runs its own connection;
         * createConnection stores it, and executeRequest reads and clears it on that same thread.
         */
        private final ThreadLocal<HttpURLConnection> mConnection = new ThreadLocal<>();

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            mConnection.set(connection);
            return connection;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            HttpResponse response = super.executeRequest(request, additionalHeaders);
            HttpURLConnection connection = mConnection.get();
            // Cleared at once, so that the thread's next request cannot pick up a stale
            // connection.
            mConnection.remove();
            if (connection != null && request instanceof PageRequest) {
                String finalUrl = connection.getURL().toString();
                if (!finalUrl.equals(request.getUrl())) {
                    ((PageRequest) request).onRedirected(finalUrl);
                }
            }
            return response;
        }
    }
}
