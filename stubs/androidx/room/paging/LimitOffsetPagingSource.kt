// Stand-in for androidx.room:room-paging (not served): the PagingSource Room's generated DAO code
// returns for a query typed PagingSource<Int, T>. It pages with LIMIT/OFFSET over the DAO's query
// and invalidates itself when Room reports a change in the observed tables.
package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery

abstract class LimitOffsetPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String,
) : PagingSource<Int, Value>() {

    constructor(
        supportSQLiteQuery: SupportSQLiteQuery,
        db: RoomDatabase,
        vararg tables: String,
    ) : this(RoomSQLiteQuery.copyFrom(supportSQLiteQuery), db, *tables)

    private val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) {
            invalidate()
        }
    }

    @Volatile
    private var observerRegistered = false

    init {
        registerInvalidatedCallback {
            if (observerRegistered) db.invalidationTracker.removeObserver(observer)
        }
    }

    protected abstract fun convertRows(cursor: Cursor): List<Value>

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> {
        if (!observerRegistered) {
            observerRegistered = true
            db.invalidationTracker.addObserver(observer)
        }
        val offset = params.key ?: 0
        val limit = params.loadSize
        val total = count()
        val query = RoomSQLiteQuery.acquire(
            "SELECT * FROM ( ${sourceQuery.sql} ) LIMIT $limit OFFSET $offset",
            sourceQuery.argCount
        )
        query.copyArgumentsFrom(sourceQuery)
        val data = db.query(query, null).use { cursor -> convertRows(cursor) }
        query.release()
        if (invalid) return LoadResult.Invalid()
        val nextPosition = offset + data.size
        return LoadResult.Page(
            data = data,
            prevKey = if (offset <= 0) null else maxOf(0, offset - limit),
            nextKey = if (data.isEmpty() || nextPosition >= total) null else nextPosition,
            itemsBefore = offset,
            itemsAfter = maxOf(0, total - nextPosition),
        )
    }

    private fun count(): Int {
        val countQuery = RoomSQLiteQuery.acquire(
            "SELECT COUNT(*) FROM ( ${sourceQuery.sql} )",
            sourceQuery.argCount
        )
        countQuery.copyArgumentsFrom(sourceQuery)
        return try {
            db.query(countQuery, null).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
        } finally {
            countQuery.release()
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Value>): Int? = null
}
