/*
 * Starts the app with the camera granted and passes results straight to
 * ScannerFragment.handleResult, without the camera. Each result is stored with its format and a
 * timestamp and then opens a SweetAlertDialog. A URL is offered for opening in the browser, other
 * text for copying. The cancel button is Scan Again, which shows the ad and resumes the preview
 * after a delay.
 */
package com.ua.lordevo

import android.content.ClipboardManager
import android.content.Intent
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.google.android.gms.ads.InterstitialAd
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.ua.lordevo.fragment.ScannerFragment
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit
import cn.pedant.SweetAlert.R as SweetAlertR

class ScannerFragmentTest : AppTest() {

    private val activity by lazy { startApp() }
    private val fragment by lazy {
        activity.supportFragmentManager.findFragmentById(R.id.scannerLayout) as ScannerFragment
    }

    private fun scan(text: String): SweetAlertDialog {
        // The Result has no raw bytes or points; only its text and format are used here.
        fragment.handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        return ShadowDialog.getLatestDialog() as SweetAlertDialog
    }

    @Test
    fun scannedUrlIsStoredAndOpensInBrowser() {
        val dialog = scan("https://example.com/page")
        assertEquals("Open scan result \"https://example.com/page\" in browser?",
            dialog.findViewById<TextView>(SweetAlertR.id.content_text).text.toString())
        val stored = dao.getAllCodes().current()!!.single()
        assertEquals("https://example.com/page", stored.code)
        assertEquals("QR_CODE", stored.codeFormat)
        // Only the shape is checked, dd.MM.yyyy HH:mm:ss as Utils.codeTimeStamp writes it, since
        // the value holds the current time.
        assertTrue(stored.date.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d")))

        dialog.findViewById<TextView>(SweetAlertR.id.confirm_button).performClick()
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://example.com/page", tab.dataString)
    }

    @Test
    fun scannedTextIsCopiedToClipboard() {
        val dialog = scan("hello 123")
        assertEquals("Copy scan result \"hello 123\" to clipboard?",
            dialog.findViewById<TextView>(SweetAlertR.id.content_text).text.toString())
        dialog.findViewById<TextView>(SweetAlertR.id.confirm_button).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("hello 123", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        // Confirming the copy also finishes the activity.
        assertTrue(activity.isFinishing)
        assertEquals(1, dao.codeCount())
    }

    @Test
    fun scanAgainShowsTheAdThenResumesThePreview() {
        val scanner = fragment.field<ZXingScannerView>("mScannerView")
        val resultHandler = ZXingScannerView::class.java.getDeclaredField("mResultHandler").apply { isAccessible = true }
        val ad = fragment.field<InterstitialAd>("mInterstitialAd")
        assertTrue(ad.isLoaded)

        // The first Scan Again shows the loaded ad, the second finds none loaded.
        repeat(2) {
            // The handler is cleared before each scan, so the later checks can see the fragment
            // put it back once the preview resumes.
            resultHandler.set(scanner, null)
            scan("hello").findViewById<TextView>(SweetAlertR.id.cancel_button).performClick()
            assertFalse(ad.isLoaded)
            // The handler is still null at 1900 ms and is the fragment again after 2000 ms, so the
            // preview resumes between those two times.
            ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS)
            assertNull(resultHandler.get(scanner))
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            assertSame(fragment, resultHandler.get(scanner))
        }
        // Both scans are stored, even though they read the same "hello".
        assertEquals(2, dao.codeCount())
    }
}
