/*
 * Stand-in for a class of the in-app CA DX APM SDK written against an IStub_* type: the plugin
 * replaces that type with the real Crosswalk type in the app's build. It records each page start.
 */
package com.ca.android.app;

import com.ca.android.integrations.crosswalk.IStub_XWalkViewInternal;

public final class CaMDOXWalkClient {
    private CaMDOXWalkClient() {
    }

    public static void onPageStarted(IStub_XWalkViewInternal view, String url) {
        CaMDOHooks.EVENTS.add("xwalk " + view + " " + url);
    }
}
