precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform vec4 sColor;
uniform float sProgress;

void main() {
    gl_FragColor = mix(texture2D(sTexture, vTextureCoord), sColor, sProgress);
}
