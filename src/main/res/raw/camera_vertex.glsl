attribute vec4 vPosition;
attribute vec2 a_texCoord;
uniform mat4 uTexMatrix;
varying vec2 v_texCoord;
void main() {
    gl_Position = vPosition;
    v_texCoord = (uTexMatrix * vec4(a_texCoord, 0.0, 1.0)).xy;
}
