/*
 * Uploads node meshes into shared vertex buffers and draws each at a pose. Outside a batch, a node
 * is drawn straight away with the current RenderSystem shader. While ModernNodeInstances is
 * collecting between begin and end, the mesh and pose are queued so that end can draw them
 * together. Batching depends on the shader handed over in setShader, and the two package methods
 * set up and then undo the render state for an instanced draw.
 */
package com.torretix.circulation_networks.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public final class RotatingModelVBORenderer {

    /** Called by the host after shaders (re)load. */
    public static void setShader(ShaderInstance shader) {
        // Without instancing support ModernNodeInstances receives null rather than the shader.
        ModernNodeInstances.setShader(Lwjgl3NodeInstanceStream.supportsInstancing() ? shader : null);
    }

    public static VertexBuffer upload(BufferBuilder.RenderedBuffer mesh) {
        // retain gets the vertex bytes and index count, a factory that binds, uploads into and
        // unbinds a new static buffer so no vertex array stays bound, and mesh::release.
        return ModernNodeInstances.retain(mesh.vertexBuffer(), mesh.drawState().indexCount(), () -> {
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.bind();
            vbo.upload(mesh);
            VertexBuffer.unbind();
            return vbo;
        }, mesh::release);
    }

    public static void release(VertexBuffer vbo) {
        ModernNodeInstances.release(vbo);
    }

    public static void begin() {
        ModernNodeInstances.begin();
    }

    public static void end() {
        ModernNodeInstances.flush();
    }

    /** Called on a resource reload. */
    public static void clear() {
        ModernNodeInstances.clear();
    }

    public static void render(VertexBuffer vbo, Matrix4f pose) {
        // Queued poses share the view captured in `begin`, so a changed view starts a new batch.
        if (ModernNodeInstances.differentView()) {
            end();
            begin();
        }
        if (ModernNodeInstances.collecting()) {
            ModernNodeInstances.add(vbo, pose);
            return;
        }
        // A copy of the live model-view matrix takes the pose, so RenderSystem's own matrix is
        // left as it was.
        vbo.bind();
        vbo.drawWithShader(new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose), RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
        VertexBuffer.unbind();
    }

    static void prepareInstanceShader(ShaderInstance shader, Matrix4f modelView) {
        shader.MODEL_VIEW_MATRIX.set(modelView);
        shader.PROJECTION_MATRIX.set(RenderSystem.getProjectionMatrix());
        shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        shader.FOG_START.set(RenderSystem.getShaderFogStart());
        shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        shader.FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(() -> shader);
        shader.apply();
    }

    /** Undoes what `flush` does not restore. */
    static void finishInstanceDraw() {
        RenderSystem.disableBlend();
    }
}
