// Stand-in for androidx.paging:paging-common (not served): PagingState, handed to getRefreshKey.
package androidx.paging

class PagingState<Key : Any, Value : Any>(
    val pages: List<PagingSource.LoadResult.Page<Key, Value>>,
    val anchorPosition: Int?,
    val config: PagingConfig,
    private val leadingPlaceholderCount: Int,
) {
    fun closestItemToPosition(anchorPosition: Int): Value? {
        var index = anchorPosition - leadingPlaceholderCount
        for (page in pages) {
            if (index < page.data.size) return if (index >= 0) page.data[index] else null
            index -= page.data.size
        }
        return pages.lastOrNull()?.data?.lastOrNull()
    }

    fun isEmpty(): Boolean = pages.all { it.data.isEmpty() }
}
