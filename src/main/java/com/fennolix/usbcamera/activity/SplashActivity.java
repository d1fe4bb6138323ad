/*
 * Splash screen that keeps the display on, calls finishAllActivity, and after a two-second delay
 * opens MainActivity and closes itself.
 */
package com.fennolix.usbcamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.fennolix.usbcamera.R;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_splash);
        // Created on the main thread, so the delayed Runnable also runs there.
        Handler handler = new Handler();
        finishAllActivity();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                start();
            }
        }, 2000L);
    }

    private void start() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
