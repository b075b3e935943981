/*
 * A WebView that calls onScrollChanged with unchanged positions on each touch, so scroll listeners
 * are notified even when nothing scrolls.
 */
package lib;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CWebView extends WebView{

	public CWebView(Context context){
		super(context);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event){
	    //report a scroll change on every touch
	    onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());    
		return super.onTouchEvent(event);
	}
        
}
