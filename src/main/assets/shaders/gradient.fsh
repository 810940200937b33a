precision mediump float;
varying vec2 vTextureCoord;
uniform vec4 sColorBottom;
uniform vec4 sColorTop;

void main() {
    gl_FragColor = mix(sColorBottom, sColorTop, vTextureCoord.y);
}
