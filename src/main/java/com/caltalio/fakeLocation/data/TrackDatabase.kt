/*
 * Persists tracks in one SQLite table where each row holds a name and the full JSON from
 * Track.toJson, and the row id serves as the track id. A new database is seeded with the builtin
 * route. An upgrade drops the table and recreates it, so stored tracks are lost and the builtin
 * route returns. saveTrack, deleteTrack and loadAllTracks all key on the _id column.
 */
package com.caltalio.fakeLocation.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class TrackDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "tracks.db"
        private const val DB_VERSION = 1
        const val TABLE = "tracks"
        const val COL_ID = "_id"
        const val COL_NAME = "name"
        const val COL_DATA = "data"
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE $TABLE ($COL_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COL_NAME TEXT NOT NULL, $COL_DATA TEXT NOT NULL)"
        )
        // 建库时写入默认路线（写入失败不影响建库）
        seedBuiltin(db)
    }

    /**
     * Any exception from the insert is swallowed, so table creation still succeeds without the
     * default row.
     */
    private fun seedBuiltin(db: SQLiteDatabase) {
        try {
            val v = ContentValues()
            v.put(COL_NAME, BuiltinTracks.DEFAULT_NAME)
            v.put(COL_DATA, BuiltinTracks.DEFAULT_JSON)
            db.insert(TABLE, null, v)
        } catch (_: Exception) {}
    }

    override fun onUpgrade(db: SQLiteDatabase, oldV: Int, newV: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE")
        onCreate(db)
    }

    /**
     * A positive id means update in place; otherwise the row is inserted and its new id is written
     * back into the track, while the stored JSON keeps the old id.
     */
    fun saveTrack(track: Track): Long {
        val values = ContentValues()
        values.put(COL_NAME, track.name)
        values.put(COL_DATA, track.toJson())
        val db = writableDatabase
        return if (track.id > 0) {
            // The affected-row count is ignored, so saving a track whose row was deleted changes
            // nothing and still returns its id.
            db.update(TABLE, values, "$COL_ID = ?", arrayOf(track.id.toString()))
            track.id
        } else {
            // SQLite insert returns -1 on failure, and that value is assigned to track.id and
            // returned as is.
            val id = db.insert(TABLE, null, values)
            track.id = id
            id
        }
    }

    fun deleteTrack(id: Long) {
        writableDatabase.delete(TABLE, "$COL_ID = ?", arrayOf(id.toString()))
    }

    fun loadAllTracks(): List<Track> {
        val result = mutableListOf<Track>()
        val db = readableDatabase
        // Newest rows come first because AUTOINCREMENT ids only grow.
        val cursor = db.query(TABLE, null, null, null, null, null, "$COL_ID DESC")
        cursor.use {
            while (it.moveToNext()) {
                // A row that fails to read or parse is skipped, so one bad row does not hide the
                // rest.
                try {
                    val json = it.getString(it.getColumnIndexOrThrow(COL_DATA))
                    val track = Track.fromJson(json)
                    // The column id overrides the id inside the JSON, which is 0 for the builtin
                    // row and for newly inserted tracks.
                    track.id = it.getLong(it.getColumnIndexOrThrow(COL_ID))
                    result.add(track)
                } catch (_: Exception) {}
            }
        }
        return result
    }
}
