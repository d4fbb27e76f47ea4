/*
 * Drives NodeInstanceStream's three-slot ring through a subclass that records allocations and
 * fences and can make mapping or a fence check fail.
 */
package com.torretix.circulation_networks.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.util.*;

import org.junit.jupiter.api.Test;

class NodeInstanceStreamTest {

    private static final class Ring extends NodeInstanceStream {

        // The bytes allocated and the slots fenced.
        final List<Object> calls = new ArrayList<>();
        boolean maps = true;
        boolean signalled = true;

        Ring() { super(true); }
        void divisor(int attribute, int value) {}
        ByteBuffer allocate(long bytes) { calls.add(bytes); return maps ? ByteBuffer.allocateDirect((int) bytes) : null; }
        boolean reclaim(int slot) { return signalled; }
        void fence(int slot) { calls.add(slot); }
        void releaseStorage() {}
    }

    @Test
    void regionsAdvanceGrowAndFallBackToClientMemory() {
        Ring ring = new Ring();
        // 1024-float regions are 4096 bytes; the first frame takes slot 1.
        for (long offset : new long[] {4096, 8192, 0}) {
            // The limit is the region start in floats plus the count: slot 1 at 4096 bytes gives
            // 1024 + 100 = 1124.
            assertEquals(offset / 4 + 100, ring.begin(100).limit());
            assertEquals(offset, ring.offset);
            ring.submitted();
        }
        // 1500 floats outgrow the 1024-float regions, so storage is reallocated at 3 × 8192 bytes
        // and the frame lands in slot 1 at 8192.
        ring.begin(1500);
        assertEquals(8192, ring.offset);
        // An unsignalled fence stages the frame instead of using slot 2 at 16384 bytes.
        ring.signalled = false;
        ring.begin(16);
        ring.submitted();
        assertEquals(0, ring.offset);
        assertEquals(List.of(3 * 4096L, 1, 2, 0, 3 * 8192L), ring.calls);

        Ring unmapped = new Ring();
        unmapped.maps = false;
        unmapped.begin(16);
        unmapped.maps = true;
        // After one failed mapping no second allocation is tried, so this frame also sits at
        // offset 0.
        unmapped.begin(16);
        assertEquals(0, unmapped.offset);
        assertEquals(List.of(3 * 4096L), unmapped.calls);
    }
}
