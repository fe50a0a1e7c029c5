/*
 * A WebView subclass that sets itself up with a CpcWebViewClient, JavaScript and zoom, and
 * forwards page progress, start, finish, error, redirect and HTTP-auth events to one
 * IWebViewListener. Loading, redrawing, title and URL queries are passed to the client. Teardown
 * has two stages: prepareForDestroy releases the client at most once, and destroy calls it after
 * the WebView is torn down, then marks the view destroyed. With overrideForTests set, the
 * constructor returns before any setup, leaving no client and the view flagged as destroyed.
 */
package com.lanvino.common.ui.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.HttpRequestParams;

public class CpcWebView extends WebView {

    private IWebViewListener mWebViewListener;
    private final String LOG_TAG = "CustomWebView";
    private CpcWebViewClient mCpcWebViewClient;
    
    private boolean mPreparedToDestroy = false;
    
    
    /**
     * Starts true and turns false only at the end of a full constructor run, so a test-mode view
     * reports isDestroyed as true.
     */
    private boolean mDestroyed = true; 

    public static boolean overrideForTests = false; // Skips the setup so that WebView rendering tests work

    @SuppressLint("SetJavaScriptEnabled")
    public CpcWebView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (overrideForTests) { 
			return;
		}
		mCpcWebViewClient = new CpcWebViewClient(BriaGraph.INSTANCE.getSettings(), this, context);

		this.setWebViewClient(mCpcWebViewClient);
		WebSettings webSettings = this.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setJavaScriptEnabled(true);
		
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		this.requestFocus(View.FOCUS_DOWN);
		// Asks for focus on touch down or up if the view lacks it; returning false lets the
		// WebView still handle the touch.
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		// Log JavaScript console.log messages to logcat so that we can see them when we need them.
        this.setWebChromeClient(new WebChromeClient() {
                
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    fireOnPageLoadProgress(newProgress);
                }
                
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d(LOG_TAG, "JS Console.log: " + "Source " + consoleMessage.sourceId()+" "
                    + "Line " + consoleMessage.lineNumber()+" "
                    + "Message " + consoleMessage.message());
                    // Returning true marks the console message as handled once it has been logged.
                    return true;
                }
        });
		mDestroyed = false;
	}
    

	public void setWebViewListener(IWebViewListener viewListener)
	{
		mWebViewListener = viewListener;
	}

	public void setPageTitle( final String title )
	{
		mCpcWebViewClient.setPageTitle(title);
	}
	
    public void refreshUrl(String url) {
		//show loading
		fireOnPageLoadProgress(1);
		mCpcWebViewClient.refreshUrl(url);
	}
	
	public void fireOnPageLoadProgress(int progress) {
		// These fire methods call the listener without a null check, so setWebViewListener must be
		// called before any page event arrives.
		mWebViewListener.onPageLoadProgress(progress);
	}

	public void fireOnPageStarted(String url) 
	{		
		mWebViewListener.onPageStarted(url);
	}

	public void fireOnPageFinished(String url, String title)
	{
		mWebViewListener.onPageFinished(url, title);
	}

	public boolean fireOnPageError() 
	{
		return mWebViewListener.onPageError();
	}

	public HttpRequestParams handleHTTPAuth (String url)
	{
		// With no listener set, no credentials are supplied and URL loading is not overridden.
		return mWebViewListener != null ? mWebViewListener.handleHTTPAuth(url) : null;
	}

	public boolean shouldOverrideUrlLoading(String url) 
	{
		return mWebViewListener != null ? mWebViewListener.shouldOverrideUrlLoading(url) : false;
	}
	
	public void prepareForDestroy(){
	    
	    // Keeps the client from being destroyed twice when destroy follows an explicit
	    // prepareForDestroy.
	    if(mPreparedToDestroy){
	        return;
	    }
	    
		mCpcWebViewClient.destroy();
		mPreparedToDestroy = true;
	}

	@Override
	public void destroy() {
	    // The WebView is torn down first, then the client is released, then the flag is set.
	    super.destroy();
	    
	    this.prepareForDestroy();
	    
	    mDestroyed = true;
	}

	public boolean redrawWebView(String url)
    {
		// A null url returns false and sends no progress.
		if (url != null)
		{
			//show loading
			fireOnPageLoadProgress(1);
			return mCpcWebViewClient.redraw(url);
		}
		return false;
    }
    
	@Override
	public String getUrl()
	{
		// The URL comes from the client rather than from the WebView's own state.
		return mCpcWebViewClient.getUrl();
	}

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void onUrlRedirect(String url) {
        if (mWebViewListener != null)
            mWebViewListener.onRedirect(url);
    }


	public void setIgnoreHttpManager(Boolean bIgnore) {
		mCpcWebViewClient.setIgnoreHttpManager(bIgnore);
		
	}
}
