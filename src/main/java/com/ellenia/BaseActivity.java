package com.ellenia;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities; AppCompat, so that PermissionActivity can build its v7 AlertDialog.
 */
public class BaseActivity extends AppCompatActivity {
}
