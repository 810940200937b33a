precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uSourceRate; // width / height
uniform float uPartsCount;

void main() {
    // uPartsCount mirrored slices around the centre
    vec2 aspect = vec2(uSourceRate, 1.0);
    vec2 p = (vTextureCoord - 0.5) * aspect;
    float slice = 6.2831853 / uPartsCount;
    float angle = abs(mod(atan(p.y, p.x), slice) - slice * 0.5);
    gl_FragColor = texture2D(sTexture, length(p) * vec2(cos(angle), sin(angle)) / aspect + 0.5);
}
