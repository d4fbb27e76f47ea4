#version 330 core

in vec3 Position;
in vec4 Color;
layout(location = 8) in mat4 InstanceMatrix;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

out float vertexDistance;
out vec4 vertexColor;

void main() {
    vec4 position = ModelViewMat * InstanceMatrix * vec4(Position, 1.0);
    gl_Position = ProjMat * position;
    vertexDistance = FogShape == 0 ? length(position.xyz) : max(length(position.xz), abs(position.y));
    vertexColor = Color;
}
