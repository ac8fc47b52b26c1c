package com.ua.lordevo.db.tables

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One scanned code: its text, when it was scanned and the barcode format's name.
 */
@Entity(tableName = "code")
class CodeTable {
    /**
     * Room assigns the id on insert while it is 0. The column is named ID, not id.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "ID")
    var id: Int = 0

    var code: String = ""

    var date: String = ""

    var codeFormat: String = ""
}
