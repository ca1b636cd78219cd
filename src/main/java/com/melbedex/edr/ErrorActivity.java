package com.melbedex.edr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by MainActivity when the dashcam fails its handshake 5 times; it says so.
 */
public class ErrorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
