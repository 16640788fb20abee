/*
 * An Activity that builds one OkHttp client in onCreate and opens URL connections, recording each
 * address so that visitedCount counts every call to open, duplicates included.
 */
package com.example.app;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

public class MainActivity extends Activity {
    private final List<String> visited = new ArrayList<String>();
    private OkHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new OkHttpClient.Builder().build();
    }

    URLConnection open(String address) throws IOException {
        // The address is recorded before it is parsed, so an address that throws
        // MalformedURLException still counts.
        visited.add(address);
        return new URL(address).openConnection();
    }

    int visitedCount() {
        return visited.size();
    }
}
