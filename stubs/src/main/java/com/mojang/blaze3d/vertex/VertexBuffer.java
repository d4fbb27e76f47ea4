// Stand-in for Minecraft's VertexBuffer: a vertex array for one format, position as 3 floats then
// colour as 4 bytes, drawn through the shared quad index buffer.
package com.mojang.blaze3d.vertex;

import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {

    public enum Usage { STATIC }

    private final int array = glGenVertexArrays(), buffer = glGenBuffers();
    private int indexCount;

    /**
     * The usage is ignored; data always goes in as GL_STATIC_DRAW.
     */
    public VertexBuffer(Usage usage) {}
    public void bind() { GlStateManager._glBindVertexArray(array); }
    public static void unbind() { GlStateManager._glBindVertexArray(0); }

    public void upload(BufferBuilder.RenderedBuffer mesh) {
        glBindBuffer(GL_ARRAY_BUFFER, buffer);
        glBufferData(GL_ARRAY_BUFFER, mesh.vertexBuffer(), GL_STATIC_DRAW);
        glEnableVertexAttribArray(0);
        glVertexAttribPointer(0, 3, GL_FLOAT, false, 16, 0);
        glEnableVertexAttribArray(1);
        glVertexAttribPointer(1, 4, GL_UNSIGNED_BYTE, true, 16, 12);
        RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS).bind(indexCount = mesh.drawState().indexCount());
        mesh.release();
    }

    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        // Only these three uniforms are set, unlike Minecraft, whose version also sets fog and
        // other shared uniforms.
        shader.MODEL_VIEW_MATRIX.set(modelView);
        shader.PROJECTION_MATRIX.set(projection);
        shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        shader.apply();
        glDrawElements(GL_TRIANGLES, indexCount, VertexFormat.IndexType.INT.asGLType, 0);
        shader.clear();
    }

    public void close() {
        glDeleteVertexArrays(array);
        glDeleteBuffers(buffer);
    }
}
