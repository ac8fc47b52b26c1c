/*
 * Exposes the stored scan history to the UI as LiveData and deletes single rows or all rows. It
 * works on the shared database from AppDatabase and fetches it again before each delete.
 */
package com.ua.lordevo.db.view_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.ua.lordevo.db.AppDatabase
import com.ua.lordevo.db.tables.CodeTable

class CodeViewModel(application: Application) :
    AndroidViewModel(application) {
    private var mDb: AppDatabase? = null
    /**
     * Updates itself after deleteItem or deleteAll, because Room invalidates the underlying query.
     */
    val codeData: LiveData<List<CodeTable>>

    init {
        createDb()
        // createDb must run first, since mDb stays null until it does.
        codeData = mDb!!.codeDao().getAllCodes()
    }

    private fun createDb() {
        mDb = AppDatabase.getAppDatabase(getApplication<Application>())
    }

    /**
     * Runs on the caller's thread, which works because the database allows main-thread queries.
     */
    fun deleteItem(code: CodeTable) {
        mDb = AppDatabase.getAppDatabase(getApplication<Application>())
        mDb!!.codeDao().deleteCode(code)
    }

    fun deleteAll() {
        mDb = AppDatabase.getAppDatabase(getApplication<Application>())
        mDb!!.codeDao().deleteAll()
    }
}
