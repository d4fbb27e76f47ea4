// Stand-in for Minecraft's VertexFormat: the draw mode and index type the mod names.
package com.mojang.blaze3d.vertex;

public class VertexFormat {

    public enum Mode { QUADS }

    public enum IndexType {
        INT;

        public final int asGLType = org.lwjgl.opengl.GL11.GL_UNSIGNED_INT;
    }
}
