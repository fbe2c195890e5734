// Stand-in for androidx.paging:paging-common (not served): PagingSource with the members Room's
// generated LimitOffsetPagingSource and the app use. Loads are suspend functions as in Paging 3.
package androidx.paging

abstract class PagingSource<Key : Any, Value : Any> {
    private val onInvalidatedCallbacks = mutableListOf<() -> Unit>()

    @Volatile
    var invalid: Boolean = false
        private set

    open val jumpingSupported: Boolean
        get() = false

    sealed class LoadParams<Key : Any>(val loadSize: Int, val placeholdersEnabled: Boolean) {
        abstract val key: Key?

        class Refresh<Key : Any>(override val key: Key?, loadSize: Int, placeholdersEnabled: Boolean) :
            LoadParams<Key>(loadSize, placeholdersEnabled)

        class Append<Key : Any>(override val key: Key, loadSize: Int, placeholdersEnabled: Boolean) :
            LoadParams<Key>(loadSize, placeholdersEnabled)

        class Prepend<Key : Any>(override val key: Key, loadSize: Int, placeholdersEnabled: Boolean) :
            LoadParams<Key>(loadSize, placeholdersEnabled)
    }

    sealed class LoadResult<Key : Any, Value : Any> {
        data class Error<Key : Any, Value : Any>(val throwable: Throwable) : LoadResult<Key, Value>()

        class Invalid<Key : Any, Value : Any> : LoadResult<Key, Value>()

        data class Page<Key : Any, Value : Any> @JvmOverloads constructor(
            val data: List<Value>,
            val prevKey: Key?,
            val nextKey: Key?,
            val itemsBefore: Int = COUNT_UNDEFINED,
            val itemsAfter: Int = COUNT_UNDEFINED,
        ) : LoadResult<Key, Value>() {
            companion object {
                const val COUNT_UNDEFINED = Int.MIN_VALUE
            }
        }
    }

    abstract suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value>

    abstract fun getRefreshKey(state: PagingState<Key, Value>): Key?

    fun invalidate() {
        val callbacks: List<() -> Unit>
        synchronized(onInvalidatedCallbacks) {
            if (invalid) return
            invalid = true
            callbacks = onInvalidatedCallbacks.toList()
            onInvalidatedCallbacks.clear()
        }
        callbacks.forEach { it() }
    }

    fun registerInvalidatedCallback(onInvalidatedCallback: () -> Unit) {
        val callNow: Boolean
        synchronized(onInvalidatedCallbacks) {
            callNow = invalid
            if (!callNow) onInvalidatedCallbacks.add(onInvalidatedCallback)
        }
        if (callNow) onInvalidatedCallback()
    }

    fun unregisterInvalidatedCallback(onInvalidatedCallback: () -> Unit) {
        synchronized(onInvalidatedCallbacks) {
            onInvalidatedCallbacks.remove(onInvalidatedCallback)
        }
    }
}
