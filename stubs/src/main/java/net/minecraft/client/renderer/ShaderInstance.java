// Stand-in for Minecraft's ShaderInstance: reads a core shader's JSON and GLSL from the classpath,
// links it, and holds the uniforms the JSON lists.
package net.minecraft.client.renderer;

import static org.lwjgl.opengl.GL20.*;

import com.google.gson.*;
import com.mojang.blaze3d.shaders.Uniform;

import java.io.*;
import java.util.HashMap;

public class ShaderInstance {

    private final int program = glCreateProgram();
    private final HashMap<String, Uniform> uniforms = new HashMap<>();
    // Null where the JSON doesn't list the uniform.
    public final Uniform MODEL_VIEW_MATRIX, PROJECTION_MATRIX, COLOR_MODULATOR, FOG_START, FOG_END, FOG_COLOR, FOG_SHAPE;

    /**
     * Takes only a name, unlike Minecraft's, which also takes a resource provider and vertex
     * format; sources are read from the classpath.
     */
    public ShaderInstance(String name) throws IOException {
        JsonObject json = JsonParser.parseString(read(name, ".json")).getAsJsonObject();
        attach(GL_VERTEX_SHADER, read(json.get("vertex").getAsString(), ".vsh"));
        attach(GL_FRAGMENT_SHADER, read(json.get("fragment").getAsString(), ".fsh"));
        int location = 0;
        for (JsonElement attribute : json.getAsJsonArray("attributes")) glBindAttribLocation(program, location++, attribute.getAsString());
        glLinkProgram(program);
        if (glGetProgrami(program, GL_LINK_STATUS) == 0) throw new IOException(name + ": " + glGetProgramInfoLog(program));
        for (JsonElement element : json.getAsJsonArray("uniforms")) {
            JsonObject uniform = element.getAsJsonObject();
            String key = uniform.get("name").getAsString();
            uniforms.put(key, new Uniform(uniform.get("type").getAsString(), new float[uniform.get("count").getAsInt()], glGetUniformLocation(program, key)));
        }
        MODEL_VIEW_MATRIX = uniforms.get("ModelViewMat");
        PROJECTION_MATRIX = uniforms.get("ProjMat");
        COLOR_MODULATOR = uniforms.get("ColorModulator");
        FOG_START = uniforms.get("FogStart");
        FOG_END = uniforms.get("FogEnd");
        FOG_COLOR = uniforms.get("FogColor");
        FOG_SHAPE = uniforms.get("FogShape");
    }

    private void attach(int type, String source) {
        int shader = glCreateShader(type);
        glShaderSource(shader, source);
        // Compile status goes unchecked, unlike Minecraft, which throws on a failed compile; here
        // a bad source shows only as the link failure.
        glCompileShader(shader);
        glAttachShader(program, shader);
    }

    private static String read(String name, String extension) throws IOException {
        String[] location = (name.contains(":") ? name : "minecraft:" + name).split(":");
        try (InputStream in = ShaderInstance.class.getResourceAsStream("/assets/" + location[0] + "/shaders/core/" + location[1] + extension)) {
            return new String(in.readAllBytes());
        }
    }

    public int getId() { return program; }
    public void clear() { glUseProgram(0); }

    public void apply() {
        glUseProgram(program);
        uniforms.values().forEach(Uniform::upload);
    }
}
