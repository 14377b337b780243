package dev.belderel.vk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Caches allocated descriptor sets keyed by the descriptor writes they encode, so a stable write
 * sequence reuses the same descriptor set instead of allocating afresh.
 *
 * <p>Entries are invalidated precisely: any resource (buffer / image view) destroyed in the cache's
 * lifetime must evict every set that references it, otherwise a reused handle could alias a stale set.
 *
 * <p>The cache flushes wholesale when it reaches a capacity bound; a flush only drops the key->set
 * mapping. Not thread-safe.
 */
public final class DescriptorCache {

    /** Maximum retained entries before a wholesale flush. */
    private static final int MAX_ENTRIES = 1024;

    /** key(layout + write payload) -> descriptor set handle */
    private final Map<Key, Long> sets = new HashMap<>();
    /** resource handle (buffer/imageView) -> keys referencing it (for precise invalidation) */
    private final Map<Long, List<Key>> handleToKeys = new HashMap<>();

    /**
     * evictions counts wholesale flushes, not single-resource invalidations.
     */
    private long hits, misses, evictions;

    /**
     * Look up a cached descriptor set for {@code layout} + the writes described by
     * {@code writes}. Returns 0 on a miss (caller allocates + reports back via {@link #store}).
     */
    public long lookup(long layout, VkWriteDescriptorSet.Buffer writes) {
        Key k = Key.of(layout, writes);
        // An uncacheable write set returns 0 without counting a miss.
        if (k == null) return 0L;
        Long handle = sets.get(k);
        if (handle != null) { hits++; return handle; }
        misses++;
        return 0L;
    }

    /**
     * Store a freshly allocated + updated descriptor set, recording the resources it references
     * for later precise invalidation. When full, flushes wholesale before adding.
     */
    public void store(long layout, VkWriteDescriptorSet.Buffer writes, long set) {
        // Flushing before the insert keeps the map at no more than MAX_ENTRIES entries. The flush
        // runs even if the key below turns out null, and the dropped sets are not freed here.
        if (sets.size() >= MAX_ENTRIES) {
            sets.clear();
            handleToKeys.clear();
            evictions++;
        }
        Key k = Key.of(layout, writes);
        if (k == null) return;
        // Storing an existing key replaces its handle and tracks its resources again, so a
        // handle's key list can hold duplicates.
        sets.put(k, set);
        for (int i = 0; i < writes.remaining(); i++) {
            VkWriteDescriptorSet w = writes.get(i);
            var bi = w.pBufferInfo();
            if (bi != null) {
                for (int j = 0; j < bi.remaining(); j++) {
                    track(bi.get(j).buffer(), k);
                }
            }
            var ii = w.pImageInfo();
            if (ii != null) {
                for (int j = 0; j < ii.remaining(); j++) {
                    track(ii.get(j).imageView(), k);
                }
            }
        }
    }

    private void track(long handle, Key k) {
        // Null handles (0) are never tracked, so invalidateResource(0) finds nothing.
        if (handle == 0L) return;
        handleToKeys.computeIfAbsent(handle, h -> new ArrayList<>()).add(k);
    }

    /**
     * Evict every descriptor set that references {@code handle}. Must be called at every buffer /
     * image-view destruction point, because a freed resource's handle can be reused and would then
     * alias the stale set.
     */
    public void invalidateResource(long handle) {
        List<Key> keys = handleToKeys.remove(handle);
        if (keys == null) return;
        // The keys are dropped from other resources' lists too, and lists left empty with them.
        for (Key k : keys) sets.remove(k);
        handleToKeys.values().removeIf(list -> list.removeAll(keys) && list.isEmpty());
    }

    /** Drop everything. */
    public void invalidate() {
        sets.clear();
        handleToKeys.clear();
    }

    public long hits() { return hits; }
    public long misses() { return misses; }
    public String stats() {
        long total = hits + misses;
        if (total == 0) return "descriptor cache: unused";
        return String.format("descriptor cache: %.1f%% hit rate (%d hits, %d misses, %d flushes)",
                100.0 * hits / total, hits, misses, evictions);
    }

    /**
     * The descriptor writes an entry encodes: layout + binding/type/index + the exact
     * per-element resource handles (buffer/offset/range, or sampler+view+layout). Two keys are equal
     * only when the descriptor set they produce is identically configured.
     */
    private record Key(long layout, long[] words) {
        static Key of(long layout, VkWriteDescriptorSet.Buffer writes) {
            // Build a flat long[] of the write payload. Writes with texel buffer views, or with more
            // descriptors than the key has room for, return null (not cached).
            int n = writes.remaining();
            if (n == 0) return null;
            // The array holds one count word, then per write 2 header words plus 3 per buffer or
            // image element. Example: n = 1 gives length 9. The header fills up to index 3 and two
            // elements fill up to 9; a third element needs 12 > 9, so the key is null.
            long[] w = new long[1 + n * 8];
            int k = 0;
            w[k++] = n;
            for (int i = 0; i < n; i++) {
                VkWriteDescriptorSet write = writes.get(i);
                int type = write.descriptorType();
                int count = write.descriptorCount();
                // The binding goes in the high half and the type in the low half; the mask keeps a
                // negative int from sign-extending over the binding. Example: binding 2 with type
                // 6 packs to 0x0000000200000006.
                w[k++] = ((long) write.dstBinding() << 32) | (type & 0xffffffffL);
                w[k++] = ((long) write.dstArrayElement() << 32) | (count & 0xffffffffL);
                var bi = write.pBufferInfo();
                if (bi != null) {
                    for (int j = 0; j < bi.remaining(); j++) {
                        if (k + 3 > w.length) return null;
                        var info = bi.get(j);
                        w[k++] = info.buffer();
                        w[k++] = info.offset();
                        w[k++] = info.range();
                    }
                }
                var ii = write.pImageInfo();
                if (ii != null) {
                    for (int j = 0; j < ii.remaining(); j++) {
                        if (k + 3 > w.length) return null;
                        var info = ii.get(j);
                        w[k++] = info.sampler();
                        w[k++] = info.imageView();
                        w[k++] = info.imageLayout();
                    }
                }
                // Checked after the buffer and image infos are packed, so any texel write makes
                // the whole key null.
                if (write.pTexelBufferView() != null) {
                    return null; // texel views are not cached
                }
            }
            // Trim the array to what was actually written.
            long[] trimmed = new long[k];
            System.arraycopy(w, 0, trimmed, 0, k);
            return new Key(layout, trimmed);
        }

        /**
         * A record's generated equals compares arrays by reference, so keys built from identical
         * writes would never match. The contents are compared instead.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.layout == layout && Arrays.equals(k.words, words);
        }

        @Override
        public int hashCode() {
            return 31 * Long.hashCode(layout) + Arrays.hashCode(words);
        }
    }
}
