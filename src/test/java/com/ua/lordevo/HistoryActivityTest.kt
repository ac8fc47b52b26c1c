/*
 * Drives HistoryActivity the way a user reaches it. Rows are inserted, the main activity is
 * launched and its history icon clicked, and the intent that click started opens the history
 * screen. The tests cover the list, the empty state, each action in a row's menu, the delete-all
 * dialog, back, and reloading the interstitial. The pick helper opens a row's popup, finds its
 * ListView by walking views, clicks an item by its label, and checks the ad was shown before the
 * action runs.
 */
package com.ua.lordevo

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.InterstitialAd
import com.ua.lordevo.activity.HistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class HistoryActivityTest : AppTest() {

    private fun openHistory(vararg codes: String): HistoryActivity {
        // With no arguments nothing is inserted, which gives the empty history.
        dao.insertCodes(*codes.map { row(it) }.toTypedArray())
        val main = startApp()
        main.findViewById<View>(R.id.historyIcon).performClick()
        // The history activity is built from the very intent MainActivity started, so any extras
        // it put in reach HistoryActivity.
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
    }

    private fun HistoryActivity.rows() = findViewById<RecyclerView>(R.id.historyRecyclerView)

    /**
     * Read by reflection. In the InterstitialAd class above, isLoaded turns true only after
     * loadAd's post runs on the main looper, and turns false as soon as show() runs.
     */
    private fun HistoryActivity.ad() = field<InterstitialAd>("mInterstitialAd")

    /** Opens the menu of the row at [position] and picks [item]. */
    private fun HistoryActivity.pick(position: Int, item: String): Intent? {
        // Each click is followed by idling the main looper, so posted work runs before the popup
        // or the started activity is read.
        rows().findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.moreOptions).performClick()
        ShadowLooper.idleMainLooper()
        val menu = shadowOf(app).latestPopupWindow.contentView.find(ListView::class.java)!!
        // Each menu row is inflated through the adapter and its first TextView is read, so items
        // are picked by their text rather than by a fixed index.
        val labels = (0 until menu.count).map { menu.adapter.getView(it, null, menu).find(TextView::class.java)?.text.toString() }
        menu.performItemClick(null, labels.indexOf(item), 0)
        // This is checked before idling. show() has cleared isLoaded, but the reload posted once
        // the ad closed has not run yet.
        assertFalse("the ad shows first", ad().isLoaded)
        ShadowLooper.idleMainLooper()
        // Gives null when the action starts no activity, as for copying to the clipboard.
        return shadowOf(this).nextStartedActivity
    }

    /** This view, or the first view of [type] below it. */
    private fun <T : View> View.find(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    @Test
    fun listsTheHistory() {
        val activity = openHistory("first", "second")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.alternativeText).visibility)
        // Newest first from the view model, reversed by the activity: the first row is the oldest.
        val row = activity.rows().findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("first", row.findViewById<TextView>(R.id.scanResultTextView).text.toString())
        assertEquals("Time: 01.02.2026 10:00:00", row.findViewById<TextView>(R.id.scanDateTextView).text.toString())
        assertEquals("Format: QR_CODE", row.findViewById<TextView>(R.id.scanFormatTextView).text.toString())
        assertEquals(2, activity.rows().adapter!!.itemCount)
    }

    @Test
    fun emptyHistoryShowsTheAlternativeTextAndDeletesNothing() {
        val activity = openHistory()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alternativeText).visibility)
        // An empty history leaves the RecyclerView with no adapter at all, not with an empty one.
        assertNull(activity.rows().adapter)
        activity.findViewById<View>(R.id.deleteImage).performClick()
        // With no rows, delete shows no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun rowMenuOfAUrl() {
        val activity = openHistory("https://example.com")
        assertEquals("https://example.com", activity.pick(0, "Open in browser")!!.dataString)
        val chooser = activity.pick(0, "Share")!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://example.com", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rowMenuOfText() {
        val activity = openHistory("plain text")
        assertNull(activity.pick(0, "Copy to clipboard"))
        assertEquals("plain text", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast())
        val chooser = activity.pick(0, "Share")!!
        assertEquals("plain text", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun deleteAllAsksFirst() {
        val activity = openHistory("a", "b")
        activity.findViewById<View>(R.id.deleteImage).performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() // "no"
        ShadowLooper.idleMainLooper()
        assertEquals(2, dao.codeCount())

        activity.findViewById<View>(R.id.deleteImage).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The buttons are swapped from the usual roles: the negative one reads Yes and deletes.
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, dao.codeCount())
        // After the delete the adapter stays set but holds zero rows, and the empty-state text
        // shows again.
        assertEquals(0, activity.rows().adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.alternativeText).visibility)
    }

    @Test
    fun backFinishes() {
        val activity = openHistory()
        activity.findViewById<View>(R.id.backImage).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun interstitialIsLoadedAgainAfterEveryClose() {
        val activity = openHistory()
        assertTrue(activity.ad().isLoaded)
        // Calls the AdShowDelegate hook directly. show() clears isLoaded at once, and idling runs
        // the reload posted on close, which sets isLoaded again.
        activity.onInterstitialAdShow()
        assertFalse(activity.ad().isLoaded)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.ad().isLoaded)
    }
}
