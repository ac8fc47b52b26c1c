/*
 * Checks the DAO, DatabaseInit and CodeViewModel against a real Room database. codes() reads the
 * current getAllCodes list, and the asserts show that list runs newest first. The first test walks
 * through the insert conflict rules, update, delete and deleteAll. The second test fills the
 * database through DatabaseInit and then deletes through the view model.
 */
package com.ua.lordevo

import com.ua.lordevo.db.AppDatabase
import com.ua.lordevo.db.DatabaseInit
import com.ua.lordevo.db.view_model.CodeViewModel
import org.junit.Assert.assertEquals
import org.junit.Test

class DataLayerTest : AppTest() {

    private fun codes() = dao.getAllCodes().current()!!.map { it.code }

    @Test
    fun daoKeepsOnConflictWithInsertCodeAndReplacesWithInsertCodes() {
        dao.insertCode(row("a"))
        dao.insertCode(row("b"))
        assertEquals(listOf("b", "a"), codes())
        // last() is the oldest row, "a". Its generated id is reused by the next inserts to force a
        // conflict.
        val a = dao.getAllCodes().current()!!.last()

        dao.insertCode(row("ignored").apply { id = a.id })
        assertEquals(listOf("b", "a"), codes())
        // The asserts show insertCodes replacing the clashing row in place, so "replaced" stays
        // last while the new "c" comes first.
        dao.insertCodes(row("replaced").apply { id = a.id }, row("c"))
        assertEquals(listOf("c", "b", "replaced"), codes())

        dao.updateCode(row("updated").apply { id = a.id })
        // first() is the newest row here, "c".
        dao.deleteCode(dao.getAllCodes().current()!!.first())
        assertEquals(listOf("b", "updated"), codes())
        dao.deleteAll()
        assertEquals(0, dao.codeCount())
    }

    @Test
    fun databaseInitAndViewModel() {
        val db = AppDatabase.getAppDatabase(app)
        DatabaseInit.populateAsync(db, row("scan"))
        DatabaseInit.populateSync(db)
        assertEquals(listOf("scan", "scan"), codes())

        val viewModel = CodeViewModel(app)
        val rows = viewModel.codeData.current()!!
        // Deleting one of the two rows leaves one. current() reads the same LiveData again,
        // already refreshed by the inline executors.
        viewModel.deleteItem(rows.first())
        assertEquals(1, viewModel.codeData.current()!!.size)
        viewModel.deleteAll()
        assertEquals(0, viewModel.codeData.current()!!.size)
    }
}
