// Stand-in for androidx.paging:paging-common / paging-runtime (not served): Pager, PagingData and
// the Pager.liveData extension. A PagingData here is one generation of a PagingSource: the adapter
// loads it page by page (all pages, in order) and asks for the next generation when the source is
// invalidated (Room invalidates it when its tables change).
package androidx.paging

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

class Pager<Key : Any, Value : Any> @JvmOverloads constructor(
    val config: PagingConfig,
    val initialKey: Key? = null,
    val pagingSourceFactory: () -> PagingSource<Key, Value>,
) {
    internal fun newPagingData(): PagingData<Value> = PagingData(PagingData.Generation(this))

    val flow: Flow<PagingData<Value>>
        get() = flowOf(newPagingData())
}

class PagingData<T : Any> internal constructor(internal val generation: Generation<*, T>?) {
    internal class Generation<Key : Any, Value : Any>(val pager: Pager<Key, Value>) {
        /** Loads every page of a fresh source; calls onInvalid once when that source is invalidated. */
        suspend fun loadAll(onInvalid: () -> Unit): List<Value> {
            val source = pager.pagingSourceFactory()
            source.registerInvalidatedCallback(onInvalid)
            val items = ArrayList<Value>()
            var result = source.load(
                PagingSource.LoadParams.Refresh(pager.initialKey, pager.config.initialLoadSize, pager.config.enablePlaceholders)
            )
            while (true) {
                if (result !is PagingSource.LoadResult.Page) {
                    if (result is PagingSource.LoadResult.Error) throw result.throwable
                    return items
                }
                items.addAll(result.data)
                val next = result.nextKey ?: return items
                if (items.size >= pager.config.maxSize) return items
                result = source.load(
                    PagingSource.LoadParams.Append(next, pager.config.pageSize, pager.config.enablePlaceholders)
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun <T : Any> empty(): PagingData<T> = PagingData(null)
    }
}

val <Key : Any, Value : Any> Pager<Key, Value>.liveData: LiveData<PagingData<Value>>
    get() = MutableLiveData(newPagingData())
