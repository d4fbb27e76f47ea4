// The example, in the game's place: asks two Mekanism containers through the mod's mixin, draws a
// frame of nodes and writes it to a PNG. Its GL helpers serve the tests too.
package host;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import static com.torretix.circulation_networks.client.render.RotatingModelVBORenderer.*;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.*;
import com.torretix.circulation_networks.api.MekanismEnergyPermissions;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import mekanism.api.AutomationType;
import mekanism.common.capabilities.energy.BasicEnergyContainer;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL;

public final class Example {

    public static void main(String[] args) throws Exception {
        MixinHost.start("circulation_networks.mixins.json");
        for (Object container : new Object[] {new BasicEnergyContainer(AutomationType.EXTERNAL::equals, type -> false),
            new BasicEnergyContainer(AutomationType.INTERNAL::equals, type -> true)}) {
            MekanismEnergyPermissions permissions = (MekanismEnergyPermissions) container;
            System.out.printf("Container: extract %b, insert %b%n", permissions.cfn_canExtractEnergy(), permissions.cfn_canInsertEnergy());
        }

        openWindow();
        setShader(new ShaderInstance("circulation_networks:node_instanced"));
        ShaderInstance positionColor = new ShaderInstance("position_color");
        RenderSystem.setShader(() -> positionColor);
        VertexBuffer red = upload(quad(0xFF0000)), blue = upload(quad(0x0000FF));
        System.out.println("Second red upload shares the first's buffer: " + (upload(quad(0xFF0000)) == red));
        begin();
        for (int node = 0; node < 5; node++) render(node % 2 == 0 ? red : blue, at(4 + 12 * node, 28));
        end();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) image.setRGB(i % 64, 63 - i / 64, pixel(i % 64, i / 64));
        for (int node = 0; node < 5; node++) System.out.printf("Node %d: %06X%n", node, pixel(8 + 12 * node, 32));
        ImageIO.write(image, "png", new File(args.length > 0 ? args[0] : "target/nodes.png"));
        for (VertexBuffer mesh : new VertexBuffer[] {red, red, blue}) release(mesh);
        clear();
    }

    /** A hidden 64-pixel window, one projection unit a pixel. */
    public static void openWindow() {
        glfwInit();
        glfwWindowHint(GLFW_VISIBLE, 0);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, 1);
        glfwMakeContextCurrent(glfwCreateWindow(64, 64, "", 0, 0));
        GL.createCapabilities();
        RenderSystem.getProjectionMatrix().setOrtho(0, 64, 0, 64, -1, 1);
    }

    public static BufferBuilder.RenderedBuffer quad(int rgb) {
        ByteBuffer bytes = BufferUtils.createByteBuffer(64);
        for (int corner : new int[] {0, 1, 3, 2}) bytes.putFloat(corner & 1).putFloat(corner >> 1).putFloat(0).putInt(Integer.reverseBytes(rgb << 8 | 255));
        return new BufferBuilder.RenderedBuffer(bytes.flip(), 6);
    }

    public static Matrix4f at(float x, float y) {
        return new Matrix4f().translation(x, y, 0).scale(8);
    }

    public static int pixel(int x, int y) {
        ByteBuffer rgba = BufferUtils.createByteBuffer(4);
        glReadPixels(x, y, 1, 1, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
        return Integer.reverseBytes(rgba.getInt(0)) >>> 8;
    }
}
