/*
 * Lets CordovaActivity set itself up from its configuration, then loads launchUrl, the start page
 * that configuration names.
 */
package com.draravan.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The example Cordova app: its res/xml/config.xml registers ASTPlugin. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
