precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform int uUseInvert;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    gl_FragColor = uUseInvert == 1 ? vec4(1.0 - color.rgb, color.a) : color;
}
