package com.draviza.sdk.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the SDK's screens. The manifest theme is Theme.AppCompat.Light.NoActionBar, and the
 * subclasses use the support fragment manager and appcompat's AlertDialog, so an AppCompatActivity
 * fits. It adds nothing of its own.
 */
public class BaseActivity extends AppCompatActivity {
}
