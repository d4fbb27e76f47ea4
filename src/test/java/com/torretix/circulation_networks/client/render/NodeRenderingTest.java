/*
 * Draws unit quads scaled by 8 in a hidden 64-pixel window through RotatingModelVBORenderer, then
 * reads single pixels back to check batched drawing, mesh sharing, view changes, shader refusal
 * and clearing. Each test starts with the instanced shader set, an identity view and a cleared
 * screen.
 */
package com.torretix.circulation_networks.client.render;

import static com.torretix.circulation_networks.client.render.RotatingModelVBORenderer.*;
import static host.Example.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.opengl.GL30.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.minecraft.client.renderer.ShaderInstance;

import org.junit.jupiter.api.*;

class NodeRenderingTest {

    private static ShaderInstance instanced, positionColor;
    private static VertexBuffer red;

    @BeforeAll
    static void startHost() throws Exception {
        openWindow();
        instanced = new ShaderInstance("circulation_networks:node_instanced");
        positionColor = new ShaderInstance("position_color");
        RenderSystem.setShader(() -> positionColor);
        red = upload(quad(0xFF0000));
    }

    @BeforeEach
    void newFrame() {
        setShader(instanced);
        RenderSystem.getModelViewMatrix().identity();
        glClear(GL_COLOR_BUFFER_BIT);
    }

    @Test
    void drawsEachMeshAtEachPoseAsInstancesAndRestoresTheState() {
        VertexBuffer blue = upload(quad(0x0000FF));
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        begin();
        assertTrue(ModernNodeInstances.collecting());
        render(red, at(4, 4));
        render(blue, at(20, 4));
        render(red, at(36, 4));
        end();
        // A quad spans 8 pixels from its corner, so x 8, 24 and 40 lie in the quads at 4, 20 and
        // 36, and x 16 lies in the gap between them.
        assertArrayEquals(new int[] {0xFF0000, 0, 0x0000FF, 0xFF0000}, new int[] {pixel(8, 8), pixel(16, 8), pixel(24, 8), pixel(40, 8)});
        assertSame(positionColor, RenderSystem.getShader());
        assertEquals(0, glGetInteger(GL_ARRAY_BUFFER_BINDING));
        assertFalse(glIsEnabled(GL_BLEND));
    }

    @Test
    void sharesMeshesAndClosesThemWithTheirLastHolder() {
        VertexBuffer green = upload(quad(0x00FF00));
        // An identical mesh gives back the same buffer, so green now has two holders.
        assertSame(green, upload(quad(0x00FF00)));
        green.bind();
        int array = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        VertexBuffer.unbind();
        release(green);
        begin();
        render(green, at(4, 4));
        // The last holder's release waits for the pose pending in the batch.
        release(green);
        assertTrue(glIsVertexArray(array));
        end();
        // The vertex array goes only once end has drawn the pending pose, which still came out
        // green.
        assertFalse(glIsVertexArray(array));
        assertEquals(0x00FF00, pixel(8, 8));
    }

    @Test
    void aShaderWithoutTheFogUniformsIsRefusedAndEachNodeDrawnAtOnce() {
        // position_color lists no fog uniforms, so nothing is collected and the quad is visible
        // before any end.
        setShader(positionColor);
        begin();
        render(red, at(4, 4));
        assertEquals(0xFF0000, pixel(8, 8));
        assertFalse(ModernNodeInstances.collecting());
    }

    @Test
    void posesAfterAViewChangeUseTheNewViewAndEarlierOnesTheOld() {
        begin();
        render(red, at(4, 4));
        RenderSystem.getModelViewMatrix().translation(0, 32, 0);
        render(red, at(20, 4));
        end();
        // The first quad keeps the old view at y 8; the second moves up by 32 to y 40.
        assertArrayEquals(new int[] {0xFF0000, 0, 0xFF0000, 0}, new int[] {pixel(8, 8), pixel(8, 40), pixel(24, 40), pixel(24, 8)});
    }

    @Test
    void clearDropsThePendingBatch() {
        begin();
        render(red, at(4, 4));
        clear();
        end();
        assertEquals(0, pixel(8, 8));
    }
}
