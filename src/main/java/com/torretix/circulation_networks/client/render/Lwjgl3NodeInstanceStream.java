/*
 * Supplies the OpenGL calls behind the instance stream's abstract hooks. It chooses persistent
 * mapping when OpenGL 4.4 or buffer-storage support is present. It creates and maps the ring
 * either through direct state access or through the bound array buffer. One fence sync per slot
 * lets the base class tell when the GPU has finished reading a region: fences are created after
 * submission, polled without blocking before reuse, and deleted along with the buffer on release.
 */
package com.torretix.circulation_networks.client.render;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.ARBInstancedArrays;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL44C;
import org.lwjgl.opengl.GL45C;
import org.lwjgl.opengl.GLCapabilities;

/// Streaming-buffer implementation for the LWJGL 3 build.
///
/// The buffer uses `GL_ARB_buffer_storage` persistent mapped writes when
/// available. Without that extension, it keeps the per-frame orphaning
/// path. OpenGL 4.5 or `GL_ARB_direct_state_access` uses DSA resource creation;
/// other contexts create and map the storage through the bound array buffer.
final class Lwjgl3NodeInstanceStream extends NodeInstanceStream {

    /**
     * One sync handle per ring slot; zero means no draw is outstanding for that slot.
     */
    private final long[] fences = new long[SLOTS];
    private final boolean dsa = GL.getCapabilities().OpenGL45 || GL.getCapabilities().GL_ARB_direct_state_access;

    Lwjgl3NodeInstanceStream() {
        // Persistent mapping needs immutable storage, which OpenGL 4.4 or GL_ARB_buffer_storage
        // provides.
        super(GL.getCapabilities().OpenGL44 || GL.getCapabilities().GL_ARB_buffer_storage);
    }

    static boolean hasContext() {
        return GL.getCapabilities() != null;
    }

    static boolean supportsInstancing() {
        GLCapabilities caps = GL.getCapabilities();
        // Instanced attribute divisors are core from 3.3; on 3.2 the ARB extension must supply
        // them.
        return caps.OpenGL33 || (caps.OpenGL32 && caps.GL_ARB_instanced_arrays);
    }

    @Override
    void divisor(int attribute, int value) {
        // Uses the ARB entry point when 3.3 is absent, matching the check in supportsInstancing.
        if (GL.getCapabilities().OpenGL33) {
            GL33.glVertexAttribDivisor(attribute, value);
        } else {
            ARBInstancedArrays.glVertexAttribDivisorARB(attribute, value);
        }
    }

    @Override
    ByteBuffer allocate(long bytes) {
        // Without DSA the new buffer is left bound to GL_ARRAY_BUFFER after this call.
        if (!dsa) {
            storage = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, storage);
            // Storage is immutable, so growing means deleting and recreating the buffer, which the
            // base class does through releaseStorage.
            GL44C.glBufferStorage(GL15.GL_ARRAY_BUFFER, bytes, MAP_FLAGS);
            return GL30C.glMapBufferRange(GL15.GL_ARRAY_BUFFER, 0L, bytes, MAP_FLAGS);
        }
        storage = GL45C.glCreateBuffers();
        GL45C.glNamedBufferStorage(storage, bytes, MAP_FLAGS);
        return GL45C.glMapNamedBufferRange(storage, 0L, bytes, MAP_FLAGS);
    }

    @Override
    boolean reclaim(int slot) {
        if (fences[slot] == 0L) return true;
        // A zero timeout polls without blocking; any result other than signalled, including a
        // timeout or a failed wait, reports the slot as still in use.
        int result = GL32C.glClientWaitSync(fences[slot], 0, 0L);
        if (result != GL32C.GL_ALREADY_SIGNALED && result != GL32C.GL_CONDITION_SATISFIED) return false;
        // The passed fence is deleted so the slot can be fenced again after its next submission.
        GL32C.glDeleteSync(fences[slot]);
        fences[slot] = 0L;
        return true;
    }

    @Override
    void fence(int slot) {
        fences[slot] = GL32C.glFenceSync(GL32C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
    }

    @Override
    void releaseStorage() {
        // Every outstanding fence is dropped, because the buffer those fences guard is being
        // deleted.
        for (int i = 0; i < fences.length; i++) {
            if (fences[i] != 0L) GL32C.glDeleteSync(fences[i]);
            fences[i] = 0L;
        }
        GL15.glDeleteBuffers(storage);
        storage = 0;
    }
}
