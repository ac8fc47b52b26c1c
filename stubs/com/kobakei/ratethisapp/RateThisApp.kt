/*
 * Stand-in for com.kobakei:ratethisapp, which no registry here serves: a small working replacement
 * with the two calls the app makes. It keeps the first launch's time and counts launches, and
 * asks for a rating once the app has been launched LAUNCH_TIMES times over INSTALL_DAYS days.
 */
package com.kobakei.ratethisapp

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit

object RateThisApp {
    private const val PREFS_NAME = "RateThisApp"
    private const val KEY_INSTALL_DATE = "install_date"
    private const val KEY_LAUNCH_TIMES = "launch_times"
    private const val KEY_OPT_OUT = "opt_out"
    private const val INSTALL_DAYS = 7L
    private const val LAUNCH_TIMES = 10

    fun onCreate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    fun showRateDialogIfNeeded(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val installedFor = System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        if (prefs.getBoolean(KEY_OPT_OUT, false) || prefs.getInt(KEY_LAUNCH_TIMES, 0) < LAUNCH_TIMES ||
            installedFor < TimeUnit.DAYS.toMillis(INSTALL_DAYS)) {
            return false
        }
        AlertDialog.Builder(context)
            .setTitle("Rate this app")
            .setMessage("If you like this app, please take a moment to rate it.")
            .setPositiveButton("Rate now") { _, _ ->
                prefs.edit().putBoolean(KEY_OPT_OUT, true).apply()
                context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)))
            }
            .setNeutralButton("Later") { _, _ ->
                // Starts the wait over: asks again after another INSTALL_DAYS and LAUNCH_TIMES.
                prefs.edit().putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).apply()
            }
            .setNegativeButton("No, thanks") { _, _ ->
                prefs.edit().putBoolean(KEY_OPT_OUT, true).apply()
            }
            .show()
        return true
    }
}
