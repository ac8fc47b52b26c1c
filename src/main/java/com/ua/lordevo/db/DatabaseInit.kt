/*
 * Inserts one scanned code into the database, either on a background AsyncTask or on the calling
 * thread. The row to write is held in the shared code field, so populateAsync stores it before the
 * task starts, and populateSync writes whatever was stored last.
 */
package com.ua.lordevo.db

import android.os.AsyncTask
import com.ua.lordevo.db.tables.CodeTable

object DatabaseInit {
    private var code: CodeTable? = null

    fun populateAsync(db: AppDatabase, code: CodeTable) {
        val task = PopulateDbAsync(db)
        this.code = code
        task.execute()
    }

    fun populateSync(db: AppDatabase) {
        populateData(db)
    }

    /**
     * Does nothing when no code has been stored yet, and insertCode skips a row whose key already
     * exists.
     */
    private fun populateData(mDb: AppDatabase) {
        val code = this.code
        if (code != null) {
            mDb.codeDao().insertCode(code)
        }
    }

    /**
     * Reads the shared code field when the task runs, not when the task is created.
     */
    class PopulateDbAsync(private val mDb: AppDatabase) :
        AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            populateData(mDb)
            return null
        }

    }
}
