/*
 * Room data-access interface for the code table: a row count, a live newest-first list, single-row
 * insert, update and delete, clearing the table, and bulk insert.
 */
package com.ua.lordevo.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.ua.lordevo.db.tables.CodeTable

@Dao
interface CodeDao {
    @Query("SELECT Count(*) FROM code")
    fun codeCount(): Int

    /**
     * Room re-runs this query and emits a new list to observers whenever the table changes, with
     * the highest ID first.
     */
    @Query("SELECT * FROM code ORDER BY ID DESC")
    fun getAllCodes(): LiveData<List<CodeTable>>

    /**
     * A row whose primary key already exists is skipped here, while insertCodes below overwrites
     * it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertCode(code: CodeTable)

    @Update
    fun updateCode(code: CodeTable)

    @Delete
    fun deleteCode(code: CodeTable)

    @Query("DELETE FROM code")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertCodes(vararg code: CodeTable)
}
