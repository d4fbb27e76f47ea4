// Stand-in for Minecraft's Uniform: keeps the value set and hands it on when the shader is applied.
package com.mojang.blaze3d.shaders;

import static org.lwjgl.opengl.GL20.*;

import org.joml.Matrix4f;

public record Uniform(String type, float[] values, int location) {

    public void set(Matrix4f matrix) { matrix.get(values); }
    public void set(float value) { values[0] = value; }
    public void set(float[] value) { System.arraycopy(value, 0, values, 0, values.length); }
    public void set(int value) { values[0] = value; }

    public void upload() {
        switch (type + values.length) {
            case "matrix4x416" -> glUniformMatrix4fv(location, false, values);
            case "int1" -> glUniform1i(location, (int) values[0]);
            case "float1" -> glUniform1fv(location, values);
            case "float4" -> glUniform4fv(location, values);
        }
    }
}
