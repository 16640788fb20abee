/*
 * Stand-in for the in-app CA DX APM SDK's activity: the bundled android.xml rules make app
 * activities extend it. It records each activity it sees created.
 */
package com.ca.android.app;

import android.app.Activity;
import android.os.Bundle;

public class CaMDOActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CaMDOHooks.EVENTS.add("create " + getClass().getName());
    }
}
