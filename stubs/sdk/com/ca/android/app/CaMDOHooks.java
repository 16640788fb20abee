/*
 * Stand-in for the in-app CA DX APM SDK (which can't be had here): the static hooks that the
 * plugin's generated code and the bundled android.xml rules call. Each records what it is handed.
 */
package com.ca.android.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CaMDOHooks {
    /** What the hooks were handed, oldest first. */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    private CaMDOHooks() {
    }

    /** Called by the generated MAAInterceptor for every OkHttp call. */
    public static void onOkHttpCall(String url, int code, long elapsedMs, long requestLength, long responseLength) {
        EVENTS.add("okhttp " + url + " " + code + " " + elapsedMs + "ms " + requestLength + " " + responseLength);
    }

    /** Called by the generated android.support.v4.app.Fragment.onResume(). */
    public static void onFragmentResume(Object fragment) {
        EVENTS.add("resume " + fragment.getClass().getName());
    }

    /** Called by the generated android.support.v4.app.Fragment.onPause(). */
    public static void onFragmentPause(Object fragment) {
        EVENTS.add("pause " + fragment.getClass().getName());
    }

    /** Target of the bundled rule that replaces URL.openConnection(). */
    public static URLConnection openConnection(URL url) throws IOException {
        EVENTS.add("openConnection " + url);
        return url.openConnection();
    }
}
