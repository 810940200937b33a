uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
uniform float uZoom;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;

// zooms the picture around its centre by uZoom
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = ((uSTMatrix * aTextureCoord).xy - 0.5) / uZoom + 0.5;
}
