/*
 * Hosts the camera scanner behind a CAMERA runtime permission handled by PermissionsDispatcher,
 * along with a history button, a flash toggle, a banner ad and a gift box that opens an
 * interstitial. Each onStart asks for the permission; once it is granted, the scanner container is
 * replaced with a new ScannerFragment. A denial shows a snackbar that links to the app's settings
 * page. The gift box appears only after its interstitial loads. A Handler loop then alternates
 * one-second shakes with two-second pauses until the ad opens or the activity finishes. A failed
 * ad load retries by building a new interstitial.
 */
package com.ua.lordevo.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.snackbar.Snackbar
import com.kobakei.ratethisapp.RateThisApp
import com.ua.lordevo.R
import com.ua.lordevo.fragment.ScannerFragment
import com.ua.lordevo.utils.Utils
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates showCameraWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from the annotated methods.
 */
@RuntimePermissions
class MainActivity : AppCompatActivity() {


    private var scannerLayout: FrameLayout? = null

    /**
     * Created on demand by showGiftBox together with adAnimate; both stay null until an ad has
     * loaded.
     */
    private var adShakeHandler: Handler? = null
    private var adAnimate: android.view.animation.Animation? = null
    /**
     * Durations in milliseconds: one cycle is 1000 ms of shaking followed by 2000 ms of rest, 3000
     * ms in total.
     */
    private val giftBoxShakeWaitTime = 2000
    private val giftBoxShakeTime = 1000
    /**
     * Flips on each run of giftBoxShakeLoop and decides whether that run starts or stops the
     * animation.
     */
    private var isGiftBoxShaking = false
    /**
     * Each run schedules the next one, so the loop continues until stopShakeAnimation removes it
     * or the activity is finishing.
     */
    private val giftBoxShakeLoop = object : Runnable {
        override fun run() {
            if (isFinishing) {
                // activity is finishing, stop the shake loop
                if (adShakeHandler != null) {
                    adShakeHandler?.removeCallbacks(this)
                }
                stopShakeAnimation()
                return
            }

            if (isGiftBoxShaking) {
                isGiftBoxShaking = false
                // The next run is scheduled after stopping the animation, because
                // stopShakeAnimation also removes pending callbacks of this runnable and would
                // cancel it.
                stopShakeAnimation()
                adShakeHandler?.postDelayed(this, giftBoxShakeWaitTime.toLong())
            } else {
                isGiftBoxShaking = true
                startShakeAnimation()
                adShakeHandler?.postDelayed(this, giftBoxShakeTime.toLong())
            }
        }
    }

    private var mInterstitialAd: InterstitialAd? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // RateThisApp records the launch first, so the next call can decide whether the rating
        // dialog is due.
        RateThisApp.onCreate(this)
        RateThisApp.showRateDialogIfNeeded(this)

        initView()
        loadAds()
    }

    private fun loadAds() {
        Utils.setGlobalTestDevicesForAd(this)
        initBannerAd()

        loadGiftBoxAd()
    }

    private fun initBannerAd() {
        val request = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
        findViewById<AdView>(R.id.adView).loadAd(request)
    }

    private fun initGiftBoxInterstitial() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId = resources.getString(R.string.REWARD_INTERSTITIAL)
        mInterstitialAd?.loadAd(AdRequest.Builder().build())
    }

    private fun loadGiftBoxAd() {
        initGiftBoxInterstitial()
        // The listener controls the gift box: a loaded ad shows it, and an opened ad hides it and
        // stops the shake.
        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                showGiftBox()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                hideGiftBox()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // After a failed load a new interstitial is created and loaded with this
                // listener, so a later successful load shows the gift box.
                loadGiftBoxAd()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so after the user grants the permission in settings and returns,
        // the camera appears without a restart.
        showCameraWithPermissionCheck()
    }

    override fun onPause() {
        super.onPause()
        // Only the flash icon is reset here; this method does not touch the fragment.
        onFlashLightToggle(false)
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    internal fun showCamera() {
        // replace discards any earlier ScannerFragment, and commitAllowingStateLoss avoids the
        // exception a plain commit throws once state has been saved.
        supportFragmentManager.beginTransaction()
                .replace(R.id.scannerLayout, ScannerFragment())
                .commitAllowingStateLoss()
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    internal fun showRationaleForCamera(request: PermissionRequest) {
        AlertDialog.Builder(this)
                .setMessage(R.string.permission_rationale)
                .setPositiveButton(R.string.button_allow) { dialog, button -> request.proceed() }
                .setNegativeButton(R.string.button_deny) { dialog, button -> request.cancel() }
                .show()
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    internal fun onCameraDenied() {
        val msg = resources.getString(R.string.permission_denied)
        showSettingsSnackBar(msg)
    }

    /**
     * Shows the same message as a plain denial, but the system dialog will no longer appear, so
     * the settings page is the only way left to grant the permission.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    internal fun onCameraNeverAskAgain() {
        val msg = resources.getString(R.string.permission_denied)
        showSettingsSnackBar(msg)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the generated dispatcher, which calls showCamera, onCameraDenied
        // or onCameraNeverAskAgain.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun showSettingsSnackBar(msg: String) {
        // scannerLayout is assigned in initView during onCreate, before onStart can trigger any
        // permission callback.
        val snackbar = Snackbar.make(scannerLayout!!, msg, Snackbar.LENGTH_LONG)
        snackbar.setAction("Settings"
        ) { startInstalledAppDetailsActivity(this@MainActivity) }
        snackbar.show()
    }

    private fun startInstalledAppDetailsActivity(context: Activity?) {
        if (context == null) {
            return
        }

        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // The package: URI points the settings screen at this app's own details page.
        intent.data = Uri.parse("package:" + context.packageName)
        // These flags open settings in a separate task that leaves no history or recents entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        context.startActivity(intent)
    }

    private fun initView() {
        scannerLayout = findViewById(R.id.scannerLayout)

        findViewById<ImageView>(R.id.historyIcon).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.giftBox)?.setOnClickListener {
            // Taps before the interstitial has loaded show nothing.
            if (mInterstitialAd?.isLoaded!!) {
                mInterstitialAd?.show()
            }
        }

        findViewById<ImageView>(R.id.flashIcon).setOnClickListener {
            // Before showCamera has run scannerLayout holds no ScannerFragment, and the tap does
            // nothing.
            val fragment = supportFragmentManager.findFragmentById(R.id.scannerLayout) as? ScannerFragment
            fragment?.toggleFlashLight()
        }
    }

    /**
     * Only swaps the flash icon between the on and off drawables.
     */
    internal fun onFlashLightToggle(isOn: Boolean) {
        if (isOn) {
            findViewById<ImageView>(R.id.flashIcon).setImageResource(R.drawable.ic_flash_on_black_24dp)
        } else {
            findViewById<ImageView>(R.id.flashIcon).setImageResource(R.drawable.ic_flash_off_black_24dp)
        }
    }

    private fun hideGiftBox() {
        findViewById<FrameLayout>(R.id.giftBox)?.visibility = View.GONE
        stopShakeAnimation()
    }

    private fun showGiftBox() {
        findViewById<FrameLayout>(R.id.giftBox)?.visibility = View.VISIBLE
        // The animation and the handler are built once and reused on later loads.
        if (adAnimate == null) {
            adAnimate = AnimationUtils.loadAnimation(this, R.anim.ad_box_animate)
        }
        if (adShakeHandler == null) {
            adShakeHandler = Handler()
        }

        // The first run of the loop finds isGiftBoxShaking false, starts a shake and schedules the
        // stop 1000 ms later.
        adShakeHandler?.post(giftBoxShakeLoop)
        findViewById<FrameLayout>(R.id.giftBox)?.startAnimation(adAnimate)
    }

    private fun startShakeAnimation() {
        if (findViewById<FrameLayout>(R.id.giftBox) != null && adAnimate != null) {
            findViewById<FrameLayout>(R.id.giftBox)?.startAnimation(adAnimate)
        }
    }

    private fun stopShakeAnimation() {
        // Callbacks are removed only when adAnimate is set, and it is set only after the first
        // showGiftBox.
        if (adAnimate != null) {
            adAnimate?.cancel()
            adShakeHandler?.removeCallbacks(giftBoxShakeLoop)
        }
    }

}
