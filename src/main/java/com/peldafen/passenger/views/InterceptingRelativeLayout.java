/*
 * RelativeLayout that watches touch events as they pass through its intercept step and reports
 * them to two listeners. It then returns the base class's decision, so interception behaves as in
 * RelativeLayout. The touching listener, which is optional, hears raw down and up events. The
 * dragging listener hears drag start on the first move and drag end on the next up, with the
 * public isDragging flag holding which state was last reported.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptingRelativeLayout extends RelativeLayout {

    public boolean isDragging;
    private static final String TAG = "Intercepting";

    private IsDraggingListener listener;
    public InterceptingRelativeLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        listener = null;
    }

    private IsTouchingListener touchingListener;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (touchingListener != null)
                touchingListener.onDown();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (touchingListener != null)
                touchingListener.onUp();
        }

        // The drag listener has no null check, so it must be set through setDraggingListener
        // before a move reaches this layout.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !isDragging) {
            isDragging = true;
            listener.onDrag(true);
        }
        // A move followed by an up yields onDrag(true) and then onDrag(false). An up with no prior
        // move reports nothing to this listener.
        if (event.getAction() == MotionEvent.ACTION_UP && isDragging) {
            isDragging = false;
            listener.onDrag(isDragging);
        }
        return super.onInterceptTouchEvent(event);


    }

    public void setDraggingListener(IsDraggingListener draggingListener) {
        listener = draggingListener;
    }

    public void setTouchingListener(IsTouchingListener downListener) {
        touchingListener = downListener;
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InterceptingRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public interface IsDraggingListener{
        void onDrag(boolean isDragging);
    }

    public interface IsTouchingListener{
        void onDown();
        void onUp();
    }
}
