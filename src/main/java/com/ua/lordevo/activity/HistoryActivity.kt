/*
 * Shows the saved scan codes from CodeViewModel in a list, lets the user delete all of them, and
 * carries a banner and an interstitial ad. onCreate builds the adapter first. It then wires the
 * views, starts observing the view model and loads both ads. Each list the view model emits goes
 * to the adapter in reversed order, or the fallback text is shown when the list is empty. As the
 * AdShowDelegate, the activity shows its interstitial on request once one has loaded, and loads a
 * fresh one after each close.
 */
package com.ua.lordevo.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.ua.lordevo.R
import com.ua.lordevo.adapter.HistoryAdapter
import com.ua.lordevo.adapter.RecyclerViewListAdapter
import com.ua.lordevo.db.tables.CodeTable
import com.ua.lordevo.db.view_model.CodeViewModel
import com.ua.lordevo.interfaces.AdShowDelegate

class HistoryActivity : AppCompatActivity(), AdShowDelegate {

    private var codeVM: CodeViewModel? = null
    private var mRecyclerView: RecyclerView? = null
    private var alternateText: TextView? = null
    private var mInterstitialAd: InterstitialAd? = null
    private var adView: AdView? = null

    internal var adapter: RecyclerViewListAdapter<CodeTable>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        // The activity is passed as both constructor arguments; it is the AdShowDelegate
        // implementation here.
        adapter = HistoryAdapter(this, this)

        initViews()
        initViewModel()
        initBannerAd()
        initInterstitial()
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.backImage).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.deleteImage).setOnClickListener {
            // The confirmation appears only when the adapter holds items, so tapping delete on an
            // empty list does nothing.
            if (adapter!!.itemCount > 0) {
                // The positive button carries the no label and only dismisses; the negative button
                // carries the yes label and runs clearAllData.
                AlertDialog.Builder(this).setMessage(R.string.delete_all_message)
                        .setPositiveButton(R.string.no) { dialogInterface, idx ->
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton(R.string.yes) { dialogInterface, idx ->
                            clearAllData()
                            dialogInterface.dismiss()
                        }
                        .show()
            }
        }

        alternateText = findViewById(R.id.alternativeText)
        mRecyclerView = findViewById(R.id.historyRecyclerView)
        adView = findViewById(R.id.adView)
    }

    private fun initViewModel() {
        codeVM = ViewModelProvider(this).get(CodeViewModel::class.java)
        // The observer is bound to this activity's lifecycle, so showCodes runs for each emitted
        // list while the activity is active.
        codeVM?.codeData?.observe(this, object : Observer<List<CodeTable>> {
            override fun onChanged(t: List<CodeTable>?) {
                showCodes(t)
            }
        })
    }

    private fun showCodes(codes: List<CodeTable>?) {
        // A null or empty list only reveals the fallback text; the recycler view is left as it is.
        if (codes == null || codes.isEmpty()) {
            alternateText?.visibility = View.VISIBLE
        } else {
            mRecyclerView?.layoutManager = LinearLayoutManager(this)
            mRecyclerView?.adapter = adapter
            // Codes are added in the reverse of the emitted order, so [a, b, c] reaches the
            // adapter as [c, b, a].
            adapter?.addAll(codes.reversed())
        }
    }

    private fun initInterstitial() {
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd?.adUnitId = resources.getString(R.string.INTERSTITIAL_ID_HISTORY)
        mInterstitialAd?.loadAd(AdRequest.Builder().build())

        mInterstitialAd?.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                // Reloading after each close keeps a new ad ready for the next
                // onInterstitialAdShow call.
                refreshInterstitialAd()
            }
        }
    }

    private fun refreshInterstitialAd() {
        val request = AdRequest.Builder().build()
        mInterstitialAd?.loadAd(request)
    }

    private fun initBannerAd() {
        val request = AdRequest.Builder().build()
        adView?.visibility = View.VISIBLE
        adView?.loadAd(request)
    }

    override fun onInterstitialAdShow() {
        // If no ad has loaded yet, or the last load failed, the request is ignored.
        if (mInterstitialAd != null) {
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd?.show()
            }
        }
    }


    internal fun clearAllData() {
        // Clears the stored rows through the view model and also empties the adapter directly.
        codeVM?.deleteAll()
        adapter?.removeAll()
    }

}
