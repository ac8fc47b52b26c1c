/*
 * Provides one process-wide Room database over the single code table, built lazily on the first
 * request and reused until destroyInstance clears it. Other classes reach the table only through
 * codeDao.
 */
package com.ua.lordevo.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ua.lordevo.db.dao.CodeDao
import com.ua.lordevo.db.tables.CodeTable

@Database(entities = [CodeTable::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun codeDao(): CodeDao

    companion object {
        private var instance: AppDatabase? = null
        private const val dbName = "code-db"
        /**
         * Builds from the application context so the cached database outlives the caller's
         * activity. Queries may run on the main thread, and a schema version change drops and
         * recreates the tables instead of migrating them.
         */
        fun getAppDatabase(context: Context): AppDatabase {
            if (instance == null) instance = Room.databaseBuilder(
                context.applicationContext, AppDatabase::class.java, dbName
            )
                .allowMainThreadQueries().fallbackToDestructiveMigration().build()
            return instance!!
        }

        /**
         * Only drops the cached reference, so the next getAppDatabase call builds a fresh database
         * object.
         */
        fun destroyInstance() {
            instance = null
        }
    }
}
