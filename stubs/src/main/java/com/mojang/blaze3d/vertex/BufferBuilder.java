// Stand-in for Minecraft's BufferBuilder: only the finished mesh, which the host makes.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder {

    public record DrawState(int indexCount) {}

    public record RenderedBuffer(ByteBuffer vertexBuffer, DrawState drawState) {

        public RenderedBuffer(ByteBuffer vertexBuffer, int indexCount) {
            this(vertexBuffer, new DrawState(indexCount));
        }

        // The vertex bytes are the host's garbage-collected buffer.
        public void release() {
        }
    }
}
