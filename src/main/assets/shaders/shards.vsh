uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
attribute vec4 aColor;
attribute vec4 aColor2;
varying vec2 vTextureCoord;
varying vec4 vColor;
varying vec4 vColor2;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uSTMatrix * aTextureCoord).xy;
    vColor = aColor;
    vColor2 = aColor2;
}
