// Stand-in for Minecraft's RenderSystem: the render state the mod reads and sets, and the shared
// quad index buffer.
package com.mojang.blaze3d.systems;

import static org.lwjgl.opengl.GL15.*;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.IntBuffer;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;

public final class RenderSystem {

    // The live matrices, which the host writes into.
    private static final Matrix4f modelView = new Matrix4f(), projection = new Matrix4f();
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final float[] fogColor = {0, 0, 0, 0};
    private static final AutoStorageIndexBuffer quads = new AutoStorageIndexBuffer();
    private static ShaderInstance shader;

    public static Matrix4f getModelViewMatrix() { return modelView; }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static ShaderInstance getShader() { return shader; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier.get(); }
    public static float[] getShaderColor() { return shaderColor; }
    /**
     * Fog start, end and shape are fixed at 0, 1 and SPHERE, unlike Minecraft, where they return
     * the fog last set.
     */
    public static float getShaderFogStart() { return 0; }
    public static float getShaderFogEnd() { return 1; }
    public static float[] getShaderFogColor() { return fogColor; }
    public static FogShape getShaderFogShape() { return FogShape.SPHERE; }
    public static void enableBlend() { glEnable(GL_BLEND); }
    public static void disableBlend() { glDisable(GL_BLEND); }
    public static void defaultBlendFunc() { glBlendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ZERO); }
    /**
     * The mode is ignored and one quad buffer is always returned, unlike Minecraft, which keeps
     * one per mode.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(VertexFormat.Mode mode) { return quads; }

    /** Quad indices, 0,1,2, 2,3,0 a quad, grown when a mesh needs more. */
    public static final class AutoStorageIndexBuffer {

        private int name, size;

        public VertexFormat.IndexType type() {
            return VertexFormat.IndexType.INT;
        }

        public void bind(int indexCount) {
            if (name == 0) name = glGenBuffers();
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, name);
            if (indexCount <= size) return;
            IntBuffer indices = BufferUtils.createIntBuffer(size = indexCount);
            for (int i = 0; i < size; i++) indices.put(i / 6 * 4 + new int[] {0, 1, 2, 2, 3, 0}[i % 6]);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, indices.flip(), GL_STATIC_DRAW);
        }
    }
}
