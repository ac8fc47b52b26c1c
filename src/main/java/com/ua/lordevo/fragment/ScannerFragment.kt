/*
 * Camera barcode-scanning screen. onResume registers the fragment as the result handler and starts
 * the camera. Each decoded code goes to handleResult, which offers to open a URL in a browser or
 * copy other text to the clipboard, and saves the code with its timestamp and format through
 * DatabaseInit. Choosing "Scan Again" shows an interstitial ad if one is loaded, and resumeScanner
 * restarts the preview two seconds after the ad closes, or at once if no ad was loaded. onPause
 * cancels any open dialog and stops the camera.
 */
package com.ua.lordevo.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.zxing.Result
import com.ua.lordevo.R
import com.ua.lordevo.activity.MainActivity
import com.ua.lordevo.db.AppDatabase
import com.ua.lordevo.db.DatabaseInit
import com.ua.lordevo.db.tables.CodeTable
import com.ua.lordevo.utils.Utils
import java.util.Locale
import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.core.ViewFinderView
import me.dm7.barcodescanner.zxing.ZXingScannerView

/**
 * resumeScanner passes this fragment back to resumeCameraPreview so it receives the next result.
 */
class ScannerFragment : Fragment(), ZXingScannerView.ResultHandler {
    /**
     * Created in onCreateView, then dereferenced with !! in onResume, onPause and handleResult, so
     * those calls rely on onCreateView having run first.
     */
    private var mScannerView: ZXingScannerView? = null
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Holds the last dialog opened, so onPause can cancel it.
     */
    private var sDialog: SweetAlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Subclasses the scanner view only to supply a styled viewfinder: a white laser, border
        // corners rounded by 16, and a border in the app's primary colour.
        mScannerView = object : ZXingScannerView(activity) {
            override fun createViewFinderView(context: Context): IViewFinder {
                return ViewFinderView(context).apply {
                    setLaserColor(Color.WHITE)
                    setLaserEnabled(true)
                    setBorderCornerRadius(16)
                    setBorderColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
                }
            }
        }
        setCustomizedPreview()
        initInterstitial()
        return mScannerView
    }

    /**
     * Loosens the preview aspect-ratio tolerance to 0.5 only when the device name contains
     * "HUAWEI"; other devices keep the library default.
     */
    private fun setCustomizedPreview() {
        if (Utils.deviceName.contains("HUAWEI")) {
            mScannerView!!.setAspectTolerance(0.5f)
        }
    }

    override fun onResume() {
        super.onResume()
        mScannerView!!.setResultHandler(this@ScannerFragment)
        mScannerView!!.startCamera()
    }

    /**
     * Cancels any showing dialog before the screen pauses, then stops the camera.
     */
    override fun onPause() {
        if (sDialog != null) {
            if (sDialog!!.isShowing) {
                sDialog!!.cancel()
            }
        }
        super.onPause()
        mScannerView!!.stopCamera()
    }

    override fun handleResult(result: Result) {
        val scanResult: String = result.text
        val isValidURL = URLUtil.isValidUrl(scanResult)
        // 1 shows the browser dialog, 0 the clipboard dialog
        if (isValidURL) {
            showAlertResult(1, scanResult)
        } else {
            showAlertResult(0, scanResult)
        }

        // The barcode format is stored under its enum name, for example QR_CODE.
        val table = CodeTable().apply {
            code = scanResult
            date = Utils.codeTimeStamp()
            codeFormat = result.barcodeFormat.name
        }
        // The insert runs on a background task while the dialog is already showing.
        DatabaseInit.populateAsync(AppDatabase.getAppDatabase(activity!!), table)
    }

    /**
     * Any type other than 0 or 1 shows nothing.
     */
    private fun showAlertResult(alertType: Int, scanResult: String) {
        when (alertType) {
            0 -> showAlertIfNotURL(scanResult)
            1 -> showAlertURL(scanResult)
            else -> {
            }
        }
    }

    private fun showAlertURL(scanResult: String) {
        val urlMessage = String.format(Locale.getDefault(), "Open scan result \"%s\" in browser?", scanResult)
        sDialog = SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE).apply {
            titleText = "Scan Successful"
            contentText = urlMessage
            cancelText = "Scan Again"
            confirmText = "Yes"
            showCancelButton(true)
            // Confirming opens the URL in a custom tab without resuming the scanner here; the
            // camera restarts in onResume when the user returns.
            setConfirmClickListener { sweetAlertDialog ->
                sweetAlertDialog.dismissWithAnimation()
                Utils.openCustomChromeTabs(this@ScannerFragment.context, scanResult) }
            setCancelClickListener {
                it.cancel()
                // Scanning resumes through resumeScanner when no interstitial is loaded, else
                // once the ad closes.
                showAd()
            }
            // Not cancelable, so back presses or outside taps cannot close it and the user has to
            // pick one of the two buttons.
            setCancelable(false)
            show()
        }
    }

    /**
     * Same dialog as showAlertURL, except that confirming copies the text instead of opening it.
     */
    private fun showAlertIfNotURL(scanResult: String) {
        val message = String.format(Locale.getDefault(), "Copy scan result \"%s\" to clipboard?", scanResult)
        sDialog = SweetAlertDialog(activity, SweetAlertDialog.SUCCESS_TYPE).apply {
            titleText = "Scan Successful"
            contentText = message
            cancelText = "Scan Again"
            confirmText = "Yes"
            showCancelButton(true)
            setConfirmClickListener { sweetAlertDialog ->
                sweetAlertDialog.dismissWithAnimation()
                // copyResultToClipboard finishes the host activity, so the user leaves the scanner
                // after copying.
                copyResultToClipboard(activity!!, scanResult) }
            setCancelClickListener {
                it.cancel()
                showAd()
            }
            setCancelable(false)
            show()
        }
    }


    /**
     * Waits 2000 ms, then hands this fragment back to the scanner as its result handler so the
     * next code is delivered.
     */
    private fun resumeScanner() {
        Handler().postDelayed({
            //resume camera
            mScannerView!!.resumeCameraPreview(this@ScannerFragment)
        }, 2000)
    }

    /**
     * The clip label and the toast both use copy_clipboard_message. The toast shows first, then
     * the clip is set, and finally the host activity closes.
     */
    private fun copyResultToClipboard(context: Context, scanResult: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            resources.getString(R.string.copy_clipboard_message),
            scanResult
        )
        val message = resources.getString(R.string.copy_clipboard_message)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        clipboard.setPrimaryClip(clip)
        activity!!.finish()
    }

    /**
     * Loads one interstitial each time the view is created. The close listener is attached after
     * loadAd but before any call to show.
     */
    private fun initInterstitial() {
        mInterstitialAd = InterstitialAd(activity!!)
        mInterstitialAd!!.adUnitId = resources.getString(R.string.INTERSTITIAL_ID)
        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
        // Closing the ad restarts the preview.
        mInterstitialAd!!.adListener = object : AdListener() {
            override fun onAdClosed() {
                resumeScanner()
            }
        }
    }

    /**
     * If the ad has not finished loading, scanning resumes directly instead of waiting for
     * onAdClosed.
     */
    private fun showAd() {
        if (mInterstitialAd!!.isLoaded) {
            mInterstitialAd!!.show()
        } else {
            resumeScanner()
        }
    }

    //To toggle on and off the Flash Light
    internal fun toggleFlashLight() {
        (activity as? MainActivity)?.onFlashLightToggle(!mScannerView!!.flash)
        // The line above tells the activity the opposite of the current flash state, which is the
        // state after this toggle. When the host is not a MainActivity, only the flash changes.
        mScannerView?.toggleFlash()
    }
}
