// Stand-in for Minecraft's position_color core shader.
#version 330 core

in vec4 vertexColor;
uniform vec4 ColorModulator;
out vec4 fragColor;

void main() {
    fragColor = vertexColor * ColorModulator;
}
