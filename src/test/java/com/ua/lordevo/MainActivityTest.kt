/*
 * Launches MainActivity through the launcher intent and checks startup. One launch is counted in
 * the RateThisApp prefs, the banner shows its loaded text, the gift box is visible and a
 * ScannerFragment fills scannerLayout. The permission tests cover the request made when the camera
 * is missing, the rationale dialog, and the denial snackbar whose action opens app settings. The
 * scanner is added only after the camera is granted. The last tests cover the flash toggle, the
 * gift box's shake timing and the ad it shows.
 */
package com.ua.lordevo

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.InterstitialAd
import com.ua.lordevo.activity.MainActivity
import com.ua.lordevo.fragment.ScannerFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import com.google.android.material.R as MaterialR

class MainActivityTest : AppTest() {

    @Test
    fun startsFromLauncher() {
        val activity = startApp()
        // RateThisApp.onCreate raises launch_times by one, so a fresh install's first launch
        // stores 1.
        assertEquals(1, app.getSharedPreferences("RateThisApp", 0).getInt("launch_times", 0))
        val banner = activity.findViewById<TextView>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Ad", banner.text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.giftBox).visibility)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.scannerLayout) is ScannerFragment)
    }

    @Test
    fun cameraPermissionIsRequestedWhenNotGranted() {
        val activity = startApp(cameraGranted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Without the permission, nothing is added to scannerLayout.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.scannerLayout))

        // The flash icon does nothing while there is no scanner.
        activity.findViewById<View>(R.id.flashIcon).performClick()

        grant(activity)
        // 0 is PackageManager.PERMISSION_GRANTED. The shadow grant is made first, so the app's own
        // permission state agrees with the result passed in.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        ShadowLooper.idleMainLooper()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.scannerLayout) is ScannerFragment)
    }

    @Test
    fun rationaleAllowAsksAgainAndDenyShowsSettings() {
        // Set before launch, the rationale flag makes the activity show its explanation dialog
        // instead of requesting at once.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val activity = startApp(cameraGranted = false)
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        assertNull(shadowOf(activity).lastRequestedPermission)
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Allowing in the dialog then requests the permission with request code 0.
        assertEquals(0, shadowOf(activity).lastRequestedPermission.requestCode)

        // recreate runs onCreate again, which shows the rationale dialog once more; its negative
        // button leads to the settings snackbar.
        activity.recreate()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertSettingsSnackbar(activity)
    }

    @Test
    fun deniedAndNeverAskAgainShowSettings() {
        val activity = startApp(cameraGranted = false)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // -1 is PackageManager.PERMISSION_DENIED. A denial with rationale true is the plain denied
        // case; with false, as below, it is the never-ask-again case, and both show the same
        // snackbar.
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertSettingsSnackbar(activity)

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertSettingsSnackbar(activity)
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.scannerLayout))
    }

    @Test
    fun flashIconTogglesTheTorch() {
        val activity = startApp()
        // Lets work posted during startup run before the flash is toggled.
        ShadowLooper.idleMainLooper()
        val flashIcon = activity.findViewById<ImageView>(R.id.flashIcon)
        flashIcon.performClick()
        // Each click swaps the icon, which is read back through the resource id its drawable was
        // created from.
        assertEquals(R.drawable.ic_flash_on_black_24dp, shadowOf(flashIcon.drawable).createdFromResId)
        flashIcon.performClick()
        assertEquals(R.drawable.ic_flash_off_black_24dp, shadowOf(flashIcon.drawable).createdFromResId)
    }

    @Test
    fun giftBoxShakesAndShowsTheAd() {
        val activity = startApp()
        val giftBox = activity.findViewById<FrameLayout>(R.id.giftBox)
        // Shaking for 1 s, resting for 2 s, then shaking again.
        assertTrue(activity.field("isGiftBoxShaking"))
        // The private isGiftBoxShaking flag is read after each stretch of looper time.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        assertFalse(activity.field("isGiftBoxShaking"))
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(activity.field("isGiftBoxShaking"))

        giftBox.performClick()
        // The click hides the gift box and shows the loaded ad, which clears isLoaded.
        assertEquals(View.GONE, giftBox.visibility)
        assertFalse(activity.field<InterstitialAd>("mInterstitialAd").isLoaded)
    }

    @Test
    fun giftBoxShowsAfterAFailedLoad() {
        val activity = startApp()
        val giftBox = activity.findViewById<FrameLayout>(R.id.giftBox)
        giftBox.performClick()
        // The click started a reload. Calling onAdFailedToLoad on the activity's listener acts as
        // that reload failing, and after idling the gift box is visible again.
        activity.field<InterstitialAd>("mInterstitialAd").adListener!!.onAdFailedToLoad(3)
        ShadowLooper.idleMainLooper()
        assertEquals(View.VISIBLE, giftBox.visibility)
    }

    private fun grant(activity: MainActivity) = shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

    private fun assertSettingsSnackbar(activity: MainActivity) {
        // Idles so the snackbar is shown, checks its message, then clicks its action. That must
        // open this app's details page in settings, in a new task.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        assertEquals(activity.getString(R.string.permission_denied),
            root.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        root.findViewById<View>(MaterialR.id.snackbar_action).performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.ua.lordevo", settings.dataString)
        // The flags are tested with a bitwise and, so other flags may also be set.
        assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
