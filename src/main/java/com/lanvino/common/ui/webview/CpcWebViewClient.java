/*
 * Shows web pages in an embedded view by fetching http pages through the shared HttpRequestManager
 * and pushing the returned HTML into the view with loadDataWithBaseURL, so that relative links
 * resolve against the page url. Link taps, rotation redraws and refreshes all go through the same
 * newRequest call, with success, error and redirect listeners built for that url. The manager
 * keeps each request cached by url, so redraw can either reattach listeners to a pending request
 * or render a finished body. mUrl is the shared current url, and every path updates it before
 * requesting. Lost connectivity, fetch failures, unhandled 4xx responses and rejected certificates
 * all end in showErrorPage.
 */
package com.lanvino.common.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.CustomX509TrustManager;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.ERequestPriority;
import com.lanvino.common.util.http.HttpRequestManager;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.common.util.http.RedirectHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class CpcWebViewClient extends WebViewClient {
	private final static String LOG_TAG = "CustomWebViewClient";
	
	private Context			mContext;
	private String			mUrl;
	private CpcWebView			mWebView;
	private String			mPageTitle = "";
	/**
	 * Set when the custom error page is loaded, and cleared when a real response or a new
	 * navigation arrives; while it is set, onPageFinished does not report completion.
	 */
	private boolean 		mShowingErrorPage;
	/**
	 * When true, http links skip the request manager and go straight to the WebView's own loadUrl.
	 */
	private boolean			mIgnoreHttpManager = false;
	/**
	 * Read once at construction; when false, every SSL error is accepted in onReceivedSslError.
	 */
	private Boolean			mVerifySsl;
	/**
	 * Public keys for pinning, consulted only when an SSL error is a host name mismatch.
	 */
	private List<String>	mLocalCertPublicKeys;
	private boolean			mStrictCertPinning;
	
	
	public CpcWebViewClient(ISettingsReader<ESetting> modelSet, CpcWebView view, Context context) {
		super();
		
		mContext = context;
		mWebView = view;
		
		// Settings
		// --------
		mVerifySsl = modelSet.getBool(ESetting.VerifyHttpsCert);
		mLocalCertPublicKeys = modelSet.getList(ESetting.ProvisioningSslPublicKeys, String.class);
		mStrictCertPinning = modelSet.getBool(ESetting.ProvisioningStrictSslCertPinning);		
	}
	
	private NetworkModule getNetworkModule() {
		return BriaGraph.INSTANCE.getNetworkModule();
	}
	
	public void setPageTitle(String title) {
		mPageTitle = title;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	/**
	 * Reuses an in-flight request for the same url: a new one starts only when there is no cached
	 * entry, the entry has no request, or its response was already delivered. Unlike redraw, it
	 * never renders cached data itself; the page arrives through the success listener.
	 */
	public void refreshUrl(String url) {
		mUrl = url;
		
		// Only start a new request if none is still pending for this url
		HttpRequestManager.CachedRequest cached = HttpRequestManager.getInstance(mContext).cachedStringRequest(mUrl);
		if (cached == null || cached.mRequest == null || cached.mRequest.hasHadResponseDelivered())
		{
			HttpRequestManager.getInstance(mContext).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
		}
	}
	
	/**
	 * Renders the url from its cached request when one has completed, otherwise (re)attaches to or starts a request.
	 * This allows people to navigate in the webview "on the page" and not loose their place when rotating
	 * @param url the url to show
	 * @return true if the page is being loaded asynchronously
	 */
	public boolean redraw(String url)
	{
		// check for valid URL
		if (url == null || url.equals("about:blank"))
		{
			return false;
		}
		
		if (!url.toLowerCase(Locale.getDefault()).startsWith("http") && !url.toLowerCase(Locale.getDefault()).startsWith("file"))
		{
			return false;
		}
		
		// File urls bypass the request manager and do not update mUrl.
		if (url.toLowerCase(Locale.getDefault()).startsWith("file"))
		{
			// File URLs we send to WebView to load
			mWebView.loadUrl(url);
			return true;
		}
		
		// Save URL for future needs
		mUrl = url;
		
		HttpRequestManager.CachedRequest cached = HttpRequestManager.getInstance(mContext).cachedStringRequest(mUrl);
		
		// No cached request for this url exists yet, so a fresh fetch starts and its body arrives
		// through SuccessListener.
		if (cached == null)
		{
			HttpRequestManager.getInstance(mContext).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
			return true;
		}
		else
		{
			Cache.Entry entry = cached.mRequest.getCacheEntry();
			if (cached.mRequest.hasHadResponseDelivered())
			{
				// The request was delivered but has no cache entry, so there is nothing to render
				// and the page is fetched again.
				if (entry == null)
				{
					HttpRequestManager.getInstance(mContext).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
					return true;
				}
				else
				{
					// This request has completed and is ready to render
					String data = new String(entry.data);
					// The body is decoded with the platform default charset; an empty body shows
					// the error page instead.
					if (!TextUtils.isEmpty(data))
					{
						mWebView.loadDataWithBaseURL(mUrl, data, "text/html", "UTF-8", mUrl);
					}
					else
					{
						showErrorPage(mWebView);
					}
					
					// Returns false because the content was handed to the view synchronously, so
					// nothing is pending.
					return false;
				}
			}
			else
			{
				// This request has not completed, reset its response listener
				cached.mSuccessListener.setListener(SuccessListener(mUrl));
				// The request is still running, so its listeners are pointed at this client's
				// view; after rotation recreates the view, the response still reaches the live
				// one.
				cached.mErrorListener.setListener(ErrorListener(mUrl));
				return true;
			}
		}
	}
	
	/**
	 * Clears the listeners on the cached request for the current url so that a late response does
	 * not touch this view; the request itself keeps running.
	 */
	public void destroy() {
		HttpRequestManager.CachedRequest cached = HttpRequestManager.getInstance(mContext).cachedStringRequest(mUrl);
		if (cached != null && cached.mRequest != null) {
			cached.mSuccessListener.setListener(null);
			cached.mErrorListener.setListener(null);
		}
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The view gets the first say, and a url it claims goes no further.
		if (mWebView.shouldOverrideUrlLoading(url))
		{
			return true;
		}
		if (url == null)
		{
			return false;
		}
		
		Uri uri = Uri.parse(url);
		// Other schemes, such as "tel:", go to the system as a VIEW intent. Returning true stops
		// the WebView from loading them even when no activity can handle the intent.
		if (!uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") && !uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("file"))
		{
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			intent.putExtra("AVOID_WIZARD", true);
			try {
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				Log.e(LOG_TAG, "No activity found to handle url: " + ex.getMessage());
			}
			return true;
		}
			
		mUrl = url;
		
		// With no connection, the error page shows at once; mUrl already holds the target, so the
		// retry link can fall back to it.
		if (INetworkObserver.ENetworkType.NONE == getNetworkModule().getConnectionType())
		{
			showErrorPage(view);
		}
		else
		{
			// A fixed progress value of 15 signals that loading began before any response arrives.
			mWebView.fireOnPageLoadProgress(15);
			
			if (uri.getScheme().toLowerCase(Locale.getDefault()).startsWith("http") && !mIgnoreHttpManager)
			{
				// Fetch the page ourselves and hand the result to the WebView
				HttpRequestManager.getInstance(mContext).newRequest(HttpRequestManager.newGetParams(mUrl, ERequestPriority.UIForeground), SuccessListener(mUrl), ErrorListener(mUrl), RedirectListener());
			}
			else
			{
				// Let WebView handle non-http requests
				mWebView.loadUrl(mUrl);
			}
			// Cleared before the response arrives so that the next onPageFinished reports
			// normally.
			mShowingErrorPage = false;
		}
		// Always returns true: content is pushed by the listeners, by loadUrl or by the error
		// page, never by the default navigation.
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.d(LOG_TAG, "Page Started: url: " + url);
		mWebView.fireOnPageStarted(url);
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		showErrorPage(view);
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		// Loading the error page also triggers onPageFinished, and this check keeps that load from
		// being reported as a finished page.
		if (!mShowingErrorPage)
		{
			mWebView.fireOnPageFinished(url, view.getTitle());
		}
	}
	
	@Override
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		Log.d(LOG_TAG, "onReceivedSslError 1");
		// With certificate verification turned off the connection is allowed
		boolean certMatched = !mVerifySsl;
		if (mVerifySsl)
		{
			Log.d(LOG_TAG, "onReceivedSslError 2");
			if (SslError.SSL_IDMISMATCH == error.getPrimaryError())
			{
				Log.d(LOG_TAG, "onReceivedSslError 3");
				
				if (mLocalCertPublicKeys != null && !mLocalCertPublicKeys.isEmpty())
				{
					try {
						// The trust manager is built for each error from the configured keys and
						// strict flag; if construction throws, the certificate counts as
						// unmatched.
						CustomX509TrustManager customX509TrustManager = new CustomX509TrustManager(null, mLocalCertPublicKeys, mStrictCertPinning, false);

						certMatched = customX509TrustManager.serverCertMatchedLocalKeys(error.getCertificate());
						
						if (certMatched)
						{
							Log.d(LOG_TAG, "onReceivedSslError 4");
						}
					} catch (Exception ex) {
						Log.e(LOG_TAG, "Error while creating trust manager: " + ex.toString());
						certMatched = false;
					}
				}

			}
		}

		// A rejected certificate cancels the load and replaces it with the error page.
		if (!certMatched)
		{
			handler.cancel();
			showErrorPage(view);
		}
		else
		{
			handler.proceed();
		}
	}
	
	/**
	 * Joins the lines of the stream without separators and closes the stream after reading.
	 */
	private String readStreamToString(InputStream in) throws Exception {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		
		in.close();
		return sb.toString();
	}
	
	
	/**
	 * The view's page-error hook gets the first chance; if it returns true, nothing is loaded and
	 * the flag stays as it was. Otherwise the bundled template has ${PAGE_TITLE} and ${RETRY_URL}
	 * filled in, with the HTML-escaped retry url taken from the view's current url, or from mUrl
	 * if the view has none.
	 */
	public void showErrorPage(WebView view)
	{
		if (mWebView.fireOnPageError())
		{
			return;
		}
		Log.d(LOG_TAG, "Displaying custom WebView error page");
		mShowingErrorPage = true;
		// This inline page is used only when the asset cannot be read; it then loads with a null
		// base url.
		String data = "<html><body>Could not access url: " + view.getUrl() + "<br><a href=" + view.getUrl() + ">RETRY</a></body></html>";
		String baseUrl = null;
		
		try
		{
			InputStream in = view.getContext().getResources().getAssets().open("customwebview/AndroidBRIAClientErrorPage.html");
			data = readStreamToString(in);
			
			data = data.replace("${PAGE_TITLE}", mPageTitle);
			
			if (view != null && view.getUrl() != null)
				data = data.replace("${RETRY_URL}", TextUtils.htmlEncode(view.getUrl()));
			else
				data = data.replace("${RETRY_URL}", TextUtils.htmlEncode(mUrl));
			
			// Base URL lets the error page html reference our local assets
			baseUrl = "file:///android_asset/customwebview/";
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "Cannot retrieve error page, exception: " + ex.getMessage());
		}
		
		// The view's current url is kept as the history url, so going back returns to the page
		// that failed.
		view.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", view.getUrl());
	}
	
	
	/**
	 * Each listener stores the url it was created for in its own mUrl, shadowing the client field,
	 * so a late response for an earlier navigation still renders with its own base url.
	 */
	private Response.Listener<String> SuccessListener(final String url) {
		return new Response.Listener<String>() {
			private String mUrl = url;
			
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response))
				{
					// Only load while the view is still alive
					if (!mWebView.isDestroyed())
					{
						mWebView.loadDataWithBaseURL(mUrl, response, "text/html", "UTF-8", mUrl);
					}
					
					// The flag is cleared even when the view was destroyed and nothing was loaded.
					mShowingErrorPage = false;
				}
				else
				{
					showErrorPage(mWebView);
				}
			}
		};
	}
	
	private Response.ErrorListener ErrorListener(final String url) {
		return new Response.ErrorListener() {
			private String mUrl = url;
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// If we have a response and the error is of the code 4xx
				// we fire the page authentication handler to see if we should, perhaps retry
				// this page with authentication.
				if (error.networkResponse != null && error.networkResponse.statusCode/100 == 4)
				{
					// statusCode/100 == 4 selects 400 to 499; for example, 401/100 is 4 but
					// 500/100 is 5. The view returns credentialed params, or null when it has
					// none.
					HttpRequestParams params = mWebView.handleHTTPAuth(mUrl);
					// The retry uses AuthErrorListener, so a second failure goes straight to the
					// error page without another round of authentication.
					if (params != null)
					{
						// Retry this URL with the authentication parameters
						HttpRequestManager.getInstance(mContext).newRequest(params, SuccessListener(mUrl), AuthErrorListener(), RedirectListener());
					}
					else {
						if (!mWebView.isDestroyed())
						{
							showErrorPage(mWebView);
						}
					}
				}
				else {
					if (!mWebView.isDestroyed())
					{
						showErrorPage(mWebView);
					}
				}
			}
		};
	}
	
	/**
	 * Used only for authenticated retries; any failure shows the error page and never asks for
	 * credentials again.
	 */
	private Response.ErrorListener AuthErrorListener()
	{
		return error -> {
            if (!mWebView.isDestroyed())
            {
                showErrorPage(mWebView);
            }
        };
	}
	
	/**
	 * Redirects are passed to the view to handle, and skipped once the view is destroyed.
	 */
	private RedirectHandler RedirectListener() {
		return url -> {
            if (!mWebView.isDestroyed())
            {
                mWebView.onUrlRedirect(url);
            }
        };
	}
	/**
	 * The boxed argument is unboxed on assignment, and the setting affects only later http
	 * navigations in shouldOverrideUrlLoading.
	 */
	void setIgnoreHttpManager(Boolean ignoreHttpManager) {
		mIgnoreHttpManager = ignoreHttpManager;
	}
}
