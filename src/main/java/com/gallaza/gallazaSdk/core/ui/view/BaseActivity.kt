/*
 * Gives each subclass the CameraViewModel scoped to the activity, so everything that asks through
 * this activity shares one instance, which survives configuration changes. The instance exists
 * only once onCreate has run.
 */
package com.gallaza.gallazaSdk.core.ui.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.camera.viewmodel.CameraViewModel

open class BaseActivity : AppCompatActivity() {
    lateinit var viewModel: CameraViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(CameraViewModel::class.java)
    }
}
