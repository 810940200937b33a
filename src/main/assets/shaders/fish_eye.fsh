precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uSourceRate; // width / height
uniform float uPow;

void main() {
    // fish eye: inside the unit circle the distance r from the centre becomes r ^ uPow
    vec2 aspect = vec2(uSourceRate, 1.0);
    vec2 p = (vTextureCoord - 0.5) * 2.0 * aspect;
    float r = length(p);
    if (r > 0.0 && r < 1.0) {
        p *= pow(r, uPow) / r;
    }
    gl_FragColor = texture2D(sTexture, p / aspect * 0.5 + 0.5);
}
