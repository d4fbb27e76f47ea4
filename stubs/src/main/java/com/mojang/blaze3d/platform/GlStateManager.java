// Stand-in for Minecraft's GlStateManager: only the call the mod makes, straight to OpenGL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL30;

public final class GlStateManager {

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }
}
