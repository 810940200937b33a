precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform sampler2D uColorMap; // tint of each quarter

void main() {
    // the picture four times, 2 x 2, each copy in the colour the map has at its place
    vec4 color = texture2D(sTexture, fract(vTextureCoord * 2.0));
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(texture2D(uColorMap, vTextureCoord).rgb * luma, 1.0);
}
