/*
 * Hands out a float buffer for each frame's instance data and turns it into a GL buffer name to
 * bind. Each begin advances a three-slot ring. In persistent mode it writes straight into that
 * slot of a mapped buffer sized for three regions, but only when the slot's fence has passed;
 * otherwise the frame goes through client staging and an orphaned buffer. Callers must call begin,
 * then publish, then submitted, because publish relies on begin's mappedWrite decision and
 * submitted fences the slot begin chose.
 */
package com.torretix.circulation_networks.client.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.apache.logging.log4j.LogManager;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL44C;

/// Triple-buffered per-instance storage policy.
///
/// When persistent storage is available the storage is allocated once and mapped
/// persistently. A fence is created after each submission and waited on before that
/// region is written again, allowing writes to overlap asynchronous drawing without
/// reallocation or client-memory copy. Otherwise the instance data is staged in client
/// memory and uploaded into an orphaned buffer every frame.
abstract class NodeInstanceStream {

    static final int SLOTS = 3;
    /**
     * Write-only, persistent and coherent, so the mapping stays valid during drawing and writes
     * become visible without explicit flushes.
     */
    static final int MAP_FLAGS = GL30C.GL_MAP_WRITE_BIT | GL44C.GL_MAP_PERSISTENT_BIT | GL44C.GL_MAP_COHERENT_BIT;

    private boolean persistent;
    private boolean reported;
    /**
     * Floats per slot; the mapped buffer holds SLOTS of these.
     */
    private int regionFloats;
    private int region;
    int storage;
    private int orphan;

    private FloatBuffer staging;
    private FloatBuffer mapped;
    private boolean mappedWrite;
    long offset;

    NodeInstanceStream(boolean persistent) {
        this.persistent = persistent;
    }

    abstract void divisor(int attribute, int value);

    abstract ByteBuffer allocate(long bytes);

    abstract boolean reclaim(int slot);

    abstract void fence(int slot);

    abstract void releaseStorage();

    FloatBuffer begin(int floats) {
        // The slot advances every frame, even on the staging path, cycling 1, 2, 0.
        region = (region + 1) % SLOTS;
        if (persistent && regionFloats < floats) {
            if (storage != 0) releaseStorage();
            // Grows to the request, and at least to double and to 1024: a first request of 300
            // gives 1024, then a request of 1500 gives 2048.
            regionFloats = Math.max(floats, Math.max(1024, regionFloats * 2));
            ByteBuffer bytes = allocate((long) regionFloats * Float.BYTES * SLOTS);
            // A failed map switches this stream to the orphaning path for good.
            if (bytes == null) {
                releaseStorage();
                persistent = false;
            } else {
                mapped = bytes.order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
        }

        // The fence is not waited on; if the slot is still busy, this frame uses staging instead.
        mappedWrite = persistent && reclaim(region);
        if (mappedWrite) {
            // With 1024 floats per slot, slot 2 starts at float 2048, which is byte offset 8192.
            int start = region * regionFloats;
            offset = (long) start * Float.BYTES;
            mapped.clear();
            mapped.position(start);
            // The limit keeps writes within the requested floats, so they cannot spill into the
            // next slot.
            mapped.limit(start + floats);
            return mapped;
        }

        offset = 0L;
        if (staging == null || staging.capacity() < floats) {
            // Staging grows to the request or to double its capacity, starting at 256 floats.
            staging = BufferUtils.createFloatBuffer(Math.max(floats, staging == null ? 256 : staging.capacity() * 2));
        }
        staging.clear();
        return staging;
    }

    int publish() {
        if (!reported) {
            LogManager.getLogger("Circulation Flow Networks").info(
                "Node instancing active: {}, {}", getClass().getSimpleName(),
                persistent ? "persistent mapped ring" : "orphaned instance buffer"
            );
            reported = true;
        }
        // The mapped storage already holds the data, so nothing is uploaded.
        if (mappedWrite) return storage;
        if (orphan == 0) orphan = GL15.glGenBuffers();
        // flip sets the limit to what the caller wrote, so only those floats are uploaded.
        staging.flip();
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, orphan);
        // Respecifying the data each frame orphans the previous contents, so earlier draws keep
        // reading the old copy.
        GL15.glBufferData(GL15.GL_ARRAY_BUFFER, staging, GL15.GL_STREAM_DRAW);
        return orphan;
    }

    void submitted() {
        // Only mapped writes need a fence; orphaned uploads are copied by glBufferData.
        if (mappedWrite) fence(region);
    }

    void close() {
        if (storage != 0) releaseStorage();
        if (orphan != 0) GL15.glDeleteBuffers(orphan);
    }
}
