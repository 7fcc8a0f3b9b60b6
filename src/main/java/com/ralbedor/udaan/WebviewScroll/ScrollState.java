/*
 * Last scroll direction passed to onUpOrCancelMotionEvent: stopped, up or down.
 */
package com.ralbedor.udaan.WebviewScroll;

public enum ScrollState {
    STOP, UP, DOWN
}
