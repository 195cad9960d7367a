/*
 * Only inflates widget_screen, so tests can find the view with id checkable inside a running
 * activity.
 */
package com.draravan.example;

import android.app.Activity;
import android.os.Bundle;

/** A screen whose layout holds a CheckableImageView. */
public class WidgetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_screen);
    }
}
