package com.ralbedor.udaan.ScrollHideAndShow;

import android.view.ViewGroup;

/**
 * Contract for views that report vertical scroll position to ObservableScrollViewCallbacks from
 * this package. Several listeners may be attached at once, and the deprecated setter remains for
 * older callers. WebviewScroll declares a parallel interface with its own callback type.
 */
public interface Scrollable {

    /**
     * Return the current scrollY of this scrollable view.
     *
     */
    int getCurrentScrollY();

    /**
     * @deprecated use {@link #addScrollViewCallbacks(ObservableScrollViewCallbacks)}.
     */
    @Deprecated
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Add ScrollView's callbacks to this scrollable view.
     * A scrollable view may keep multiple callbacks unlike ScrollView;
     * this method adds the callbacks to its list of those callbacks.
     */
    void addScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Remove the callback from a list of this scrollable view's callbacks.
     */
    void removeScrollViewCallbacks(ObservableScrollViewCallbacks listener);

    /**
     * Remove all ScrollView's callbacks to this scrollable view.
     */
    void clearScrollViewCallbacks();

    /**
     * Set {@link android.view.ViewGroup} to ignore touch events. You should call this method
     * if the scrollable view craches with errors about pointer ID.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);

    /**
     * Scroll the scrollable view vertically.
     *
     */
    void scrollVerticallyTo(int y);
}
