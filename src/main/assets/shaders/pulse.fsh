precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uTime; // phase of the pulse, 0..1

void main() {
    // zooms in up to 10% and back once per phase
    float zoom = 1.0 + 0.1 * sin(3.14159265 * uTime);
    gl_FragColor = texture2D(sTexture, (vTextureCoord - 0.5) / zoom + 0.5);
}
