/*
 * A ViewPager whose swiping can be switched off with setSwipingPages; while it is off, both touch
 * methods return false, so the pager neither intercepts nor handles touches and a swipe does not
 * change pages.
 */
package pritedor.herzberg.com.pedometer;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerCusomSwipe extends ViewPager {

    private boolean swipingEnabled = true;

    public ViewPagerCusomSwipe(Context context, AttributeSet atts) { super(context, atts); }

    @Override
    public void onDraw(Canvas c) {
        // Drawing is skipped in the layout editor's preview.
        if (!isInEditMode()) {
            super.onDraw(c);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return (this.swipingEnabled) ? super.onInterceptTouchEvent(ev) : false; }
    @Override
    public boolean onTouchEvent(MotionEvent ev) { return  (this.swipingEnabled) ? super.onTouchEvent(ev) : false; }

    public void setSwipingPages(boolean enabled) {
        this.swipingEnabled = enabled;
    }

}
