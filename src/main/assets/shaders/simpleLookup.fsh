precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform sampler2D sLookup; // 512 x 512 lookup table: 8 x 8 tiles of 64 x 64, blue picks the tile

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float blue = floor(color.b * 63.0 + 0.5);
    vec2 tile = vec2(mod(blue, 8.0), floor(blue / 8.0));
    vec2 coord = tile * 0.125 + 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;
    gl_FragColor = vec4(texture2D(sLookup, coord).rgb, color.a);
}
