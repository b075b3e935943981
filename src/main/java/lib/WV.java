/*
 * A WebView set up for app content: JavaScript on, zoom and scrollbars off, single-column layout,
 * cache cleared on creation. Pages come either from an HTML file saved in internal storage,
 * resolved against the bundled assets, or from a bundled offline page chosen by the user's
 * language. Touches trigger scroll callbacks and pull focus to the view.
 */
package lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

public class WV extends WebView implements View.OnTouchListener{
 
	public WV(Context context) {
		super(context);
		initView(context);
	}
	
	public WV(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
 
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(Context context) {
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		clearCache(true);
		requestFocus(View.FOCUS_DOWN);
    }
 
	/**
	 * Returns false when the file is missing or its content reads as null, so the caller can fall
	 * back to loading from the network or to loadError. The asset base URL lets relative links in
	 * the cached HTML resolve to bundled assets.
	 */
	public boolean loadCache(String id) {
		File f = new File(getContext().getFilesDir(), id);
		if(!f.exists()) return false;
		String html = FileFunc.getFileValue(id, getContext());
		if (html != null) { loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", ""); return true; }
		return false;
	}
	
	public void loadError(){
		User user = new User(getContext());
		// Only "es" (any case) selects no_internet.html; every other language gets
		// no_internet_ca.html.
		String fileName = user.getLang().equalsIgnoreCase("es") ? "no_internet.html" : "no_internet_ca.html";
		loadUrl("file:///android_asset/"+fileName);
	}
	
	public boolean onTouchEvent (MotionEvent event) {
		  // Passes identical old and new positions, so scroll listeners fire on every touch even
		  // when nothing has moved.
		  this.onScrollChanged(getScrollX(),getScrollY(),getScrollX(),getScrollY());
		  return super.onTouchEvent(event);
	}

	/**
	 * Runs only where this object is set as a view's touch listener. It returns false so the touch
	 * still reaches the view's normal handling after focus is requested.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if (!view.hasFocus()) { view.requestFocus(); }
        }
		return false;
	}	 
}
