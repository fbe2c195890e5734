// Stand-in for androidx.paging:paging-runtime (not served): a RecyclerView adapter over PagingData.
// Loads run off the main thread; the list is diffed and handed to the RecyclerView on the main
// thread; an invalidated source (e.g. Room table change) makes it load the next generation.
package androidx.paging

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class PagingDataAdapter<T : Any, VH : RecyclerView.ViewHolder> @JvmOverloads constructor(
    private val diffCallback: DiffUtil.ItemCallback<T>,
    private val mainDispatcher: kotlinx.coroutines.CoroutineDispatcher = Dispatchers.Main,
    private val workerDispatcher: kotlinx.coroutines.CoroutineDispatcher = Dispatchers.IO,
) : RecyclerView.Adapter<VH>() {
    private var items: List<T> = emptyList()
    private var current: PagingData<T>? = null
    private var scope: CoroutineScope? = null
    private var job: Job? = null
    private val loadListeners = mutableListOf<() -> Unit>()

    protected fun getItem(position: Int): T? = items.getOrNull(position)

    fun peek(index: Int): T? = items.getOrNull(index)

    fun snapshot(): List<T?> = ArrayList<T?>(items)

    override fun getItemCount(): Int = items.size

    /** Called on the main thread after each load has been applied. */
    fun addOnPagesUpdatedListener(listener: () -> Unit) {
        loadListeners.add(listener)
    }

    fun removeOnPagesUpdatedListener(listener: () -> Unit) {
        loadListeners.remove(listener)
    }

    fun submitData(lifecycle: Lifecycle, pagingData: PagingData<T>) {
        current = pagingData
        scope = lifecycle.coroutineScope
        load()
    }

    suspend fun submitData(pagingData: PagingData<T>) {
        current = pagingData
        withContext(mainDispatcher) { apply(loadItems(pagingData)) }
    }

    fun refresh() {
        load()
    }

    fun retry() {
        load()
    }

    private fun load() {
        val data = current ?: return
        val loadScope = scope ?: return
        job?.cancel()
        job = loadScope.launch(mainDispatcher) {
            apply(withContext(workerDispatcher) { loadItems(data) })
        }
    }

    private suspend fun loadItems(data: PagingData<T>): List<T> {
        val generation = data.generation ?: return emptyList()
        return generation.loadAll {
            // the source is stale: load the next generation, if this data is still the one shown
            scope?.launch(mainDispatcher) { if (current === data) load() }
        }
    }

    private fun apply(newItems: List<T>) {
        val oldItems = items
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                diffCallback.areItemsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
                diffCallback.areContentsTheSame(oldItems[oldItemPosition], newItems[newItemPosition])
        })
        items = newItems
        result.dispatchUpdatesTo(this)
        loadListeners.toList().forEach { it() }
    }
}
