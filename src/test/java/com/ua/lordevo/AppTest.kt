/*
 * A base for Robolectric tests. Before each test it drops the cached database and makes AsyncTask
 * and Architecture Components work run inline on the test thread, so DAO writes and LiveData
 * updates have finished when a call returns. After each test it clears that delegate and drops the
 * database again. Subclasses get helpers to build a row, read a LiveData's value, launch the app's
 * launcher activity and read private fields by reflection.
 */
package com.ua.lordevo

import android.Manifest
import android.app.Application
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.lifecycle.LiveData
import com.ua.lordevo.activity.MainActivity
import com.ua.lordevo.db.AppDatabase
import com.ua.lordevo.db.tables.CodeTable
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask

/**
 * Runs Room's and AsyncTask's background work at once on the test thread, each test on a new
 * "code-db".
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application
        get() = RuntimeEnvironment.getApplication()

    protected val dao
        get() = AppDatabase.getAppDatabase(app).codeDao()

    @Before
    fun runBackgroundWorkAtOnce() {
        AppDatabase.destroyInstance()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // isMainThread returning true lets LiveData's main-thread checks pass for the calls the
        // tests make from their own thread.
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
            override fun postToMainThread(runnable: Runnable) = runnable.run()
            override fun isMainThread() = true
        })
    }

    @After
    fun restore() {
        // Setting null puts back the default executor, so later test classes run their work
        // normally.
        ArchTaskExecutor.getInstance().setDelegate(null)
        AppDatabase.destroyInstance()
    }

    protected fun row(code: String) = CodeTable().apply {
        this.code = code
        date = "01.02.2026 10:00:00"
        codeFormat = "QR_CODE"
    }

    /**
     * observeForever makes the LiveData active, so a Room query runs and, with the inline
     * executors, sets value before it is read. The observer stays registered.
     */
    protected fun <T> LiveData<T>.current(): T? {
        observeForever {}
        return value
    }

    /** Starts the app as its launcher does, through the manifest's launcher intent. */
    protected fun startApp(cameraGranted: Boolean = true): MainActivity {
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The !! makes startApp fail if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(launcher, intent).setup().get()
    }

    /**
     * getDeclaredField looks only at the receiver's own class, not at its superclasses. The cast
     * is unchecked, so a wrong T fails only where the value is used.
     */
    protected fun <T> Any.field(name: String): T {
        @Suppress("UNCHECKED_CAST")
        return javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
    }
}
