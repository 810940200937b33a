precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
varying vec4 vColor; // colour of black
varying vec4 vColor2; // colour of white

void main() {
    float luma = dot(texture2D(sTexture, vTextureCoord).rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = mix(vColor, vColor2, luma);
}
