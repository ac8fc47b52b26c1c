package com.ua.lordevo

import android.Manifest
import android.app.Application
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.ua.lordevo.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        val a = controller.get()
        println("fragment=" + a.supportFragmentManager.findFragmentById(R.id.scannerLayout))
        a.findViewById<android.view.View>(R.id.flashIcon).performClick()
    }
}
