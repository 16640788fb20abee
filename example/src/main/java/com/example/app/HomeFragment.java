/*
 * A support-library Fragment that counts how many times it has been resumed.
 */
package com.example.app;

import android.support.v4.app.Fragment;

public class HomeFragment extends Fragment {
    private int resumed;

    @Override
    public void onResume() {
        super.onResume();
        resumed++;
    }
}
