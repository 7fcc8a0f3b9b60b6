/*
 * Turns the WebView's scroll and touch callbacks into events for a list of listeners. onTouchEvent
 * marks where a drag starts and ends and resets the scroll direction. onScrollChanged reports each
 * new Y together with whether it is the first scroll of that drag and whether a finger is down.
 * The direction recorded there is what listeners receive when the finger lifts or the gesture is
 * cancelled.
 */
package com.ralbedor.udaan.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralbedor.udaan.WebviewScroll.ObservableScrollViewCallbacks;
import com.ralbedor.udaan.WebviewScroll.ScrollState;
import com.ralbedor.udaan.WebviewScroll.Scrollable;

import java.util.ArrayList;
import java.util.List;

/**
 * A WebView that reports its vertical scroll and the touches on it to every callback added.
 */
public class ObservableWebView extends WebView implements Scrollable {

    /**
     * An ArrayList, so a listener added twice is called twice, and one remove takes out only one
     * of its entries.
     */
    private List<ObservableScrollViewCallbacks> mCallbacks = new ArrayList<>();
    private ViewGroup mTouchInterceptionViewGroup;
    private ScrollState mScrollState = ScrollState.STOP;
    /**
     * True only from ACTION_DOWN until the next scroll event, so the first onScrollChanged of a
     * gesture reports true and later ones report false.
     */
    private boolean mFirstScroll;
    private boolean mDragging;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
            // Listeners see the flags as they stood before this scroll, because mFirstScroll is
            // cleared only after they have all run.
            callbacks.onScrollChanged(t, mFirstScroll, mDragging);
        }
        mFirstScroll = false;
        // Equal old and new Y leave the state unchanged; with down, 120, 150 and then up, the
        // state becomes UP and that is what onUpOrCancelMotionEvent receives.
        if (t > oldt) {
            mScrollState = ScrollState.UP;
        } else if (t < oldt) {
            mScrollState = ScrollState.DOWN;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mFirstScroll = true;
                mDragging = true;
                mScrollState = ScrollState.STOP;
                if (mTouchInterceptionViewGroup != null) {
                    // Keeps the parent that was set from taking over the gesture once this view
                    // has received the down event.
                    mTouchInterceptionViewGroup.requestDisallowInterceptTouchEvent(true);
                }
                for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
                    callbacks.onDownMotionEvent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                for (ObservableScrollViewCallbacks callbacks : mCallbacks) {
                    callbacks.onUpOrCancelMotionEvent(mScrollState);
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public int getCurrentScrollY() {
        return getScrollY();
    }

    @Override
    @Deprecated
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        // Adds rather than replaces, so listeners set earlier keep being called.
        addScrollViewCallbacks(listener);
    }

    @Override
    public void addScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        mCallbacks.add(listener);
    }

    @Override
    public void removeScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        mCallbacks.remove(listener);
    }

    @Override
    public void clearScrollViewCallbacks() {
        mCallbacks.clear();
    }

    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        mTouchInterceptionViewGroup = viewGroup;
    }

    @Override
    public void scrollVerticallyTo(int y) {
        scrollTo(0, y);
    }
}
