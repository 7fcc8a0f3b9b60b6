package com.ralbedor.udaan.ScrollHideAndShow;

/**
 * Receives scroll and touch events from a Scrollable view in this package. It is a separate type
 * from the WebviewScroll interface, so implementations of one cannot be registered with the other.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * Called when the scroll view is scrolled.
     *
     * @param scrollY Current vertical scroll origin.
     * @param firstScroll True when this is the first scroll event since user started scrolling.
     * @param dragging True if the user is dragging.
     *                 When it's false and scrollY > 0, it's from ListView fling.
     *                 When it's false and scrollY == 0, it's from MotionEvent.ACTION_UP.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the user's finger touches the ScrollView.
     */
    void onDownMotionEvent();

    /**
     * Called when the user's finger moves away from the ScrollView.
     * This is useful for determining the final state of ScrolView.
     *
     * @param scrollState Last known scroll state.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
