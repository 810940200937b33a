precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;

void main() {
    // every square ring towards the centre shows the whole picture again, every other one mirrored
    vec2 p = vTextureCoord * 2.0 - 1.0;
    float ring = floor(-log2(max(max(abs(p.x), abs(p.y)), 0.0001)));
    p *= exp2(ring);
    if (mod(ring, 2.0) == 1.0) {
        p = -p;
    }
    gl_FragColor = texture2D(sTexture, p * 0.5 + 0.5);
}
