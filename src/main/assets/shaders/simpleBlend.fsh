precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform vec4 sColor;

void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord) * sColor;
}
