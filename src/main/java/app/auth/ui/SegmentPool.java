package app.auth.ui;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A collection of unused segments, necessary to avoid GC churn and zero-fill.
 * This pool is a thread-safe static singleton.
 *
 */
public final class SegmentPool {
    /**
     * The maximum number of bytes to pool.
     */
    private static final int MAX_SIZE = 64 * 1024; // 64 KiB.

    /**
     * Marker placed in a bucket while a thread is working with that bucket's list of segments.
     */
    private static final Segment NO_BYTE_SEGMENT = new Segment(new byte[0], 0, 0, false, false);
    /**
     * Always a power of two, so masking a thread id selects a bucket. For example, 4 CPUs gives
     * highestOneBit(7) = 4 buckets, and 1 CPU gives 1 bucket.
     */
    private static final int HASH_BUCKET_COUNT = Integer.highestOneBit(Runtime.getRuntime().availableProcessors() * 2 - 1);
    private static final AtomicReference[] hashBuckets;

    static {
        hashBuckets = new AtomicReference[HASH_BUCKET_COUNT];
        for (int i = 0; i < HASH_BUCKET_COUNT; i++)
            hashBuckets[i] = new AtomicReference<>();
    }

    public static final SegmentPool INSTANCE = new SegmentPool();

    private SegmentPool() {
    }

    private final AtomicReference hashBucket() {
        long index = Thread.currentThread().getId() & (HASH_BUCKET_COUNT - 1L);
        return hashBuckets[(int) index];
    }

    /**
     * Only unlinked segments are accepted. Shared segments are never pooled, and if the bucket is
     * held by another caller the segment is simply dropped.
     */
    public static final void recycle(Segment segment) {
        ParamChecks.checkNotNullParameter(segment, "segment");
        if (segment.next != null || segment.prev != null)
            throw new IllegalArgumentException("Failed requirement.".toString());
        if (segment.shared)
            return;
        var hashBucket = INSTANCE.hashBucket();
        var next = (Segment) hashBucket.getAndSet(NO_BYTE_SEGMENT);
        if (next == NO_BYTE_SEGMENT)
            return;
        // The head segment's limit holds the bucket's pooled byte total. An empty bucket gives
        // 8192, so a bucket holds at most 8 segments before reaching MAX_SIZE.
        int byteCount = next != null ? next.limit : 0;
        if (byteCount >= MAX_SIZE) {
            hashBucket.set(next); // Pool is full.
            return;
        }
        segment.next = next;
        segment.pos = 0;
        segment.limit = byteCount + 8192;
        hashBucket.set(segment);
    }

    /**
     * Never blocks. It allocates a fresh segment when the bucket is empty or held by another
     * caller.
     */
    public static final Segment take() {
        var hashBucket = INSTANCE.hashBucket();
        var first = (Segment) hashBucket.getAndSet(NO_BYTE_SEGMENT);
        if (first == NO_BYTE_SEGMENT) {
            // The bucket is in use. Allocate a new segment.
            return new Segment();
        } else if (first == null) {
            // We found an empty bucket. Release it.
            hashBucket.set(null);
            return new Segment();
        } else {
            hashBucket.set(first.next);
            first.next = null;
            // Cleared because limit held the pool's byte total while the segment was pooled.
            first.limit = 0;
            return first;
        }
    }
}
