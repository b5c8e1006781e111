package com.privator.core_av

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** The host app's activity, as an app using the SDK has one. */
class TestActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // AppCompatActivity needs an AppCompat theme, and it must be set before super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}
