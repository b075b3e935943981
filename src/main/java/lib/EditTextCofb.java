/*
 * An EditText that shows a clear icon at its right end whenever it holds text, and empties itself
 * when that icon is tapped. onTextChanged adds or removes the right compound drawable.
 * onTouchEvent tests the coordinates of each ACTION_UP against the icon's width, measured in from
 * the view's right edge.
 */
package lib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import net.beldelix.bbs.R;

public class EditTextCofb extends EditText {
    private Rect rBounds;
    private Drawable x;

    public EditTextCofb(Context context) {
        super(context);
    }

    public EditTextCofb(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextCofb(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void setDeletable(){
        // The drawable is built once and reused. Its bounds are square, using the minimum width
        // for both sides, and it is drawn faint at alpha 50 of 255.
        if (x == null) {
            x = getResources().getDrawable(R.drawable.ic_x);
            x.setBounds(0, 0, x.getMinimumWidth(), x.getMinimumWidth());
            x.setAlpha(50);
        }
        setCompoundDrawables(null, null, x, null);
    }

    private void clearDeletable(){
        setCompoundDrawables(null, null, null,null);

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        if(s.length() > 0) setDeletable();
        else clearDeletable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && x != null) {
            // The bounds are read on the first release after the icon exists and are reused for
            // every later touch.
            if (rBounds == null) {
                rBounds = x.getBounds();
            }
            // From here on, the local x shadows the drawable field.
            int x = (int) event.getX();
            int y = (int) event.getY();
            // touch landed on the delete icon
            if (x >= this.getWidth() - rBounds.width() && x <= this.getWidth() - this.getPaddingRight()
                    && y >= this.getPaddingTop() && y <= this.getHeight() - this.getPaddingBottom()) {
                this.setText("");
                // The event is turned into a cancel before the base class handles it, so the
                // clearing tap is not also treated as an ordinary release.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }
}
