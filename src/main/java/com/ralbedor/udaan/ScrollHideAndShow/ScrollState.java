/*
 * Last scroll direction passed to onUpOrCancelMotionEvent: stopped, up or down.
 */
package com.ralbedor.udaan.ScrollHideAndShow;

public enum ScrollState {
    STOP, UP, DOWN
}
