/*
 * Stand-in for the in-app CA DX APM SDK's web-view client; in a Cordova app the plugin makes
 * org.apache.cordova.engine.SystemWebViewClient its super class.
 */
package com.ca.android.app;

import android.webkit.WebViewClient;

public class CaMDOSystemWebViewClient extends WebViewClient {
}
