precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uSourceRate; // width / height
uniform float uPixelSize;

void main() {
    vec2 cell = vec2(uPixelSize, uPixelSize * uSourceRate);
    gl_FragColor = texture2D(sTexture, (floor(vTextureCoord / cell) + 0.5) * cell);
}
