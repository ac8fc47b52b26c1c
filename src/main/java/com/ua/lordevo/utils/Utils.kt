package com.ua.lordevo.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import java.math.BigInteger
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    /**
     * Manufacturer and model, e.g. "HUAWEI ELE-L29".
     */
    val deviceName: String
        get() = Build.MANUFACTURER + " " + Build.MODEL

    /**
     * Registers this device as an ad test device: the ads SDK names a device by the MD5 of its
     * ANDROID_ID, in upper case.
     */
    fun setGlobalTestDevicesForAd(activity: Activity) {
        // A missing ANDROID_ID is hashed as an empty string rather than failing.
        val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val md5 = MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
        // %032X pads to 32 hex digits. BigInteger drops leading zero bits, so a hash that starts
        // with a zero digit would otherwise print fewer.
        val deviceId = String.format("%032X", BigInteger(1, md5))
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder().setTestDeviceIds(listOf(deviceId)).build()
        )
    }

    fun openCustomChromeTabs(context: Context?, url: String) {
        // With no context nothing is opened, and no error is raised.
        if (context == null) {
            return
        }
        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
    }

    /**
     * The current date and time, as shown for a scan's Time.
     */
    fun codeTimeStamp(): String {
        // A new formatter on each call, because SimpleDateFormat keeps state while formatting.
        // Gives text such as 01.02.2026 10:00:00.
        return SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
    }
}
