precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform vec4 sRect; // x, y, width, height of the source area

void main() {
    // repeats the area, every other copy mirrored
    vec2 mirrored = 1.0 - abs(mod(vTextureCoord, 2.0) - 1.0);
    gl_FragColor = texture2D(sTexture, sRect.xy + mirrored * sRect.zw);
}
