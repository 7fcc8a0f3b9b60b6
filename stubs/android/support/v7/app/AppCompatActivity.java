/*
 * Stand-in for the support library's AppCompatActivity, which no reachable registry serves.
 * It is a plain Activity: WebViewActivity uses only what Activity already has.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Unlike the support library's AppCompatActivity, this adds nothing to Activity: no
 * getSupportActionBar and no demand for an AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
