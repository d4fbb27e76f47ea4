/*
 * Batches draws of cached node meshes into instanced draw calls. retain deduplicates uploaded
 * meshes by their vertex data and index count, so identical meshes share one VertexBuffer under a
 * reference count, and release gives a reference back. In each frame, begin records the model-view
 * matrix when a usable shader is set, and add appends each pose to its mesh. flush then writes all
 * poses into the instance stream, draws each mesh once with per-instance matrix attributes, and
 * restores the previous shader, vertex array and array buffer. A mesh released while poses are
 * queued is disposed only when the queue is discarded.
 */
package com.torretix.circulation_networks.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30C;
import org.lwjgl.opengl.GL31;

final class ModernNodeInstances {

    /**
     * Location the shader's InstanceMatrix input must have; the matrix fills four consecutive vec4
     * slots, 8 through 11.
     */
    private static final int MATRIX_ATTRIBUTE = 8;

    /**
     * Serves as both key and value for deduplication: equality is the index count plus the exact
     * vertex ints, and the hash is computed once at construction.
     */
    private static final class Mesh {

        final int indexCount;
        final int hash;
        final int[] vertices;
        VertexBuffer vbo;
        /**
         * 4x4 poses packed back to back, 16 floats each; used counts floats written, not
         * instances.
         */
        float[] poses;
        /**
         * Number of retain calls sharing vbo that have not yet been released.
         */
        int references;
        int used;

        Mesh(ByteBuffer bytes, int indexCount) {
            this.indexCount = indexCount;
            vertices = new int[bytes.remaining() / 4];
            bytes.asIntBuffer().get(vertices);
            hash = Arrays.hashCode(vertices);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof Mesh m &&
                indexCount == m.indexCount && Arrays.equals(vertices, m.vertices);
        }
    }

    /**
     * Maps a mesh to its canonical instance, so a lookup by content returns the one holding the
     * shared vbo.
     */
    private static final HashMap<Mesh, Mesh> templates = new HashMap<>();
    private static final IdentityHashMap<VertexBuffer, Mesh> buffers = new IdentityHashMap<>();
    /**
     * Meshes with at least one pose this frame, in first-add order, which is also the order their
     * poses are written to the stream.
     */
    private static final ArrayList<Mesh> pending = new ArrayList<>();
    private static final Matrix4f worldView = new Matrix4f();

    private static ShaderInstance shader;
    private static int instances;
    private static Lwjgl3NodeInstanceStream stream;
    private static boolean collecting;

    static VertexBuffer retain(ByteBuffer bytes, int count, Supplier<VertexBuffer> upload, Runnable discard) {
        Mesh mesh = new Mesh(bytes, count);
        // On a match the caller's new data is dropped through discard, and upload is never called.
        Mesh existing = templates.get(mesh);
        if (existing != null) {
            discard.run();
            existing.references++;
            return existing.vbo;
        }
        mesh.vbo = upload.get();
        mesh.references = 1;
        templates.put(mesh, mesh);
        buffers.put(mesh.vbo, mesh);
        return mesh.vbo;
    }

    static void release(VertexBuffer vbo) {
        Mesh mesh = buffers.get(vbo);
        // A buffer never registered here is simply closed.
        if (mesh == null) {
            vbo.close();
        } else if (--mesh.references == 0 && mesh.used == 0) {
            dispose(mesh);
        }
    }

    private static void dispose(Mesh mesh) {
        buffers.remove(mesh.vbo);
        templates.remove(mesh);
        mesh.vbo.close();
    }

    static void setShader(ShaderInstance replacement) {
        shader = replacement;
        // A shader lacking any uniform used by the instance setup leaves shader null, which turns
        // instancing off.
        if (shader != null && (shader.MODEL_VIEW_MATRIX == null || shader.PROJECTION_MATRIX == null ||
            shader.COLOR_MODULATOR == null || shader.FOG_COLOR == null || shader.FOG_START == null ||
            shader.FOG_END == null || shader.FOG_SHAPE == null)) shader = null;
        // drawPending binds the matrix at location 8, so a shader that places it elsewhere cannot
        // be used.
        if (shader != null && GL20.glGetAttribLocation(shader.getId(), "InstanceMatrix") != MATRIX_ATTRIBUTE) shader = null;
    }

    static void begin() {
        // Poses left over from an earlier begin without a flush are dropped first.
        discardPending();
        collecting = shader != null;
        // All queued poses are drawn under this captured matrix; differentView reports when the
        // current model-view no longer matches it.
        if (collecting) worldView.set(RenderSystem.getModelViewMatrix());
    }

    static boolean collecting() {
        return collecting;
    }

    static boolean differentView() {
        return collecting && !worldView.equals(RenderSystem.getModelViewMatrix());
    }

    static void add(VertexBuffer vbo, Matrix4f pose) {
        Mesh mesh = buffers.get(vbo);
        // Unknown buffers and meshes with no indices are ignored.
        if (mesh == null || mesh.indexCount == 0) return;
        // used == 0 marks the mesh's first pose this frame, so each mesh enters pending once.
        if (mesh.used == 0) pending.add(mesh);
        if (mesh.poses == null) mesh.poses = new float[64];
        // Doubles the array when it is full: 64 floats hold four poses, then 128 hold eight.
        if (mesh.used == mesh.poses.length) mesh.poses = Arrays.copyOf(mesh.poses, mesh.used * 2);
        pose.get(mesh.poses, mesh.used);
        mesh.used += 16;
        instances++;
    }

    static void flush() {
        collecting = false;
        // With nothing queued, no GL state is touched.
        if (instances == 0) return;
        ShaderInstance previousShader = RenderSystem.getShader();
        // Current bindings are saved so the finally block can restore them after the instance
        // buffer and mesh VAOs have been bound.
        int previousVao = GL11.glGetInteger(GL30C.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            RotatingModelVBORenderer.prepareInstanceShader(shader, worldView);
            drawPending();
        } finally {
            shader.clear();
            RenderSystem.setShader(() -> previousShader);
            VertexBuffer.unbind();
            GlStateManager._glBindVertexArray(previousVao);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
            RotatingModelVBORenderer.finishInstanceDraw();
            // Runs even if drawing throws, so stale poses and released meshes do not carry into
            // the next frame.
            discardPending();
        }
    }

    static void drawPending() {
        if (stream == null) stream = new Lwjgl3NodeInstanceStream();
        // instances * 16 equals the sum of every pending mesh's used count, so the puts exactly
        // fill the requested region; three poses need 48 floats.
        FloatBuffer staging = stream.begin(instances * 16);
        for (Mesh mesh : pending) staging.put(mesh.poses, 0, mesh.used);

        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, stream.publish());
        int indexType = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS).type().asGLType;
        // Byte offset of the first pose in the bound buffer; it is nonzero when the persistent
        // ring writes a later slot.
        long offset = stream.offset;
        try {
            for (Mesh mesh : pending) {
                mesh.vbo.bind();
                for (int column = 0; column < 4; column++) {
                    int attr = MATRIX_ATTRIBUTE + column;
                    GL20.glEnableVertexAttribArray(attr);
                    // A stride of 64 bytes is one 4x4 float matrix; each column is a 16-byte vec4
                    // at offset + column * 16.
                    GL20.glVertexAttribPointer(attr, 4, GL11.GL_FLOAT, false, 64, offset + column * 16L);
                    // Divisor 1 advances the matrix once per instance instead of once per vertex.
                    stream.divisor(attr, 1);
                }
                // used / 16 is the instance count, so 48 floats draw three copies.
                GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, mesh.indexCount, indexType, 0L, mesh.used / 16);
                // Divisors and arrays are reset so that later non-instanced draws with this VAO
                // are unaffected.
                for (int column = 0; column < 4; column++) {
                    stream.divisor(MATRIX_ATTRIBUTE + column, 0);
                    GL20.glDisableVertexAttribArray(MATRIX_ATTRIBUTE + column);
                }
                // Skips past this mesh's poses at 4 bytes per float: 48 floats advance 192 bytes.
                offset += mesh.used * 4L;
            }
        } finally {
            // The slot is fenced even after a failed draw, so a later begin does not overwrite
            // memory the GPU may still be reading.
            stream.submitted();
        }
    }

    private static void discardPending() {
        collecting = false;
        for (Mesh mesh : pending) {
            mesh.used = 0;
            // Meshes released while queued are disposed here, now that their poses are no longer
            // needed.
            if (mesh.references == 0) dispose(mesh);
        }
        pending.clear();
        instances = 0;
    }

    static void clear() {
        discardPending();
        // Deletes the stream's GL buffers; the next drawPending creates a new stream.
        if (stream != null) stream.close();
        stream = null;
    }
}
