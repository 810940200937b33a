precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uSourceRate; // width / height
uniform float uSymbolSize;

void main() {
    // one symbol per cell, chosen by the brightness at the cell centre: . - + and a full block
    vec2 cell = vec2(uSymbolSize, uSymbolSize * uSourceRate);
    vec2 center = (floor(vTextureCoord / cell) + 0.5) * cell;
    float luma = dot(texture2D(sTexture, center).rgb, vec3(0.299, 0.587, 0.114));
    vec2 d = abs(fract(vTextureCoord / cell) - 0.5);
    float symbol = 0.0;
    if (luma > 0.75) {
        symbol = 1.0;
    } else if (luma > 0.5) {
        symbol = step(min(d.x, d.y), 0.1);
    } else if (luma > 0.25) {
        symbol = step(d.y, 0.1);
    } else if (luma > 0.1) {
        symbol = step(length(d), 0.12);
    }
    gl_FragColor = vec4(vec3(symbol), 1.0);
}
