/*
 * Binds saved scan records (code, date, format) into history rows and gives each row a popup menu
 * to copy, open or share the scanned text. bindView fills the row and hooks up the menu button.
 * showPopupMenu builds a PowerMenu whose item order depends on whether the code is a valid URL.
 * onMenuItemSelected maps the clicked position back to an action, requesting an interstitial ad
 * first. The menu is held in a field so its click listener can dismiss it.
 */
package com.ua.lordevo.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.ua.lordevo.R
import com.ua.lordevo.db.tables.CodeTable
import com.ua.lordevo.interfaces.AdShowDelegate
import com.ua.lordevo.utils.Utils

/**
 * An adapter class to change data of adapter for RecyclerView.
 */
class HistoryAdapter(context: Context, private val adShowDelegate: AdShowDelegate) : RecyclerViewListAdapter<CodeTable>(context) {

    /**
     * Replaced each time a menu opens; the click listener reads this field, so it dismisses the
     * most recently built menu.
     */
    private lateinit var powerMenu: PowerMenu
    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun createView(context: Context, viewGroup: ViewGroup, viewType: Int): View {
        return inflater.inflate(R.layout.item_history, viewGroup, false)
    }

    override fun bindView(item: CodeTable?, viewHolder: RecyclerviewViewHolder) {
        // A null item returns without touching the row, so a recycled view keeps its previous text
        // and listener.
        if (item == null) return

        val scanResultTextView = viewHolder.getView(R.id.scanResultTextView) as TextView
        val scanDateTextView = viewHolder.getView(R.id.scanDateTextView) as TextView
        val scanFormatTextView = viewHolder.getView(R.id.scanFormatTextView) as TextView
        val moreOptions = viewHolder.getView(R.id.moreOptions) as ImageView
        val code = item.code

        // Set more options menu
        moreOptions.setOnClickListener { view ->
            showPopupMenu(view, code)
        }

        // Set data to list item
        val resultString = SpannableString(item.code)
        resultString.setSpan(StyleSpan(Typeface.BOLD), 0, resultString.length, 0)
        scanResultTextView.text = resultString
        // Only the label is bold: the span covers "Time: " before the date is appended, so the
        // appended text stays plain.
        val dateString = SpannableString("Time: ")
        dateString.setSpan(StyleSpan(Typeface.BOLD), 0, dateString.length, 0)
        scanDateTextView.text = dateString
        scanDateTextView.append(item.date)
        val formatString = SpannableString("Format: ")
        formatString.setSpan(StyleSpan(Typeface.BOLD), 0, formatString.length, 0)
        scanFormatTextView.text = formatString
        scanFormatTextView.append(item.codeFormat)
    }

    private fun showPopupMenu(view: View, code: String) {
        val openInBrowserItem = PowerMenuItem("Open in browser", false)
        val share = PowerMenuItem("Share", false)
        val copyToClipboard = PowerMenuItem("Copy to clipboard", false)

        // PowerMenu
        powerMenu = PowerMenu.Builder(context)
                .addItem(copyToClipboard)
                .setAnimation(MenuAnimation.SHOWUP_TOP_RIGHT) // Animation start point.
                .setMenuRadius(10f) // sets the corner radius.
                .setMenuShadow(10f) // sets the shadow.
                .setTextColor(ContextCompat.getColor(context, R.color.colorText))
                .setMenuColor(Color.WHITE)
                .setOnMenuItemClickListener(object : OnMenuItemClickListener<PowerMenuItem> {

                    override fun onItemClick(position: Int, item: PowerMenuItem) {
                        // Only the position is passed on, so the mapping in onMenuItemSelected
                        // must match the order in which items are added here.
                        onMenuItemSelected(position, code)
                        powerMenu.dismiss()
                    }
                }).build()

        if (URLUtil.isValidUrl(code)) {
            powerMenu.addItem(openInBrowserItem)
        }
        powerMenu.addItem(share)

        powerMenu.showAsAnchorLeftBottom(view)
    }

    private fun onMenuItemSelected(position: Int, code: String) {
        // An interstitial ad is requested before every action, whichever item was picked.
        adShowDelegate.onInterstitialAdShow()
        when (position) {
            0 -> {
                copyResultToClipboard(code)
            }
            // Position 1 means different things, so the same URL check used in showPopupMenu is
            // repeated to tell open from share.
            1 -> {
                if (URLUtil.isValidUrl(code)) {
                    Utils.openCustomChromeTabs(context, code)
                } else {
                    share(code)
                }
            }
            2 -> {
                share(code)
            }
        }
    }

    /**
     * Copy scan result to clipboard.
     */
    private fun copyResultToClipboard(scanResult: String) {
        // The same string serves as the clip label and the toast message; the toast is shown
        // before the clip is set.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
                context.resources.getString(R.string.copy_clipboard_message),
                scanResult
        )
        Toast.makeText(
                context,
                context.resources.getString(R.string.copy_clipboard_message),
                Toast.LENGTH_LONG
        ).show()
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Share text.
     */
    private fun share(textToShare: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, textToShare)
        intent.type = "text/plain"
        // A chooser wraps the send intent so the user picks a target app each time.
        context.startActivity(Intent.createChooser(intent, "Send to"))
    }

    override fun bindItemId(position: Int): Int {
        return 0
    }

    /**
     * All rows share one view type, matching the single layout that createView inflates.
     */
    override fun bindItemViewType(position: Int): Int {
        return 0
    }
}
