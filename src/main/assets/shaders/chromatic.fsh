precision mediump float;
uniform sampler2D sTexture;
varying vec2 vRedCoord;
varying vec2 vGreenCoord;
varying vec2 vBlueCoord;

void main() {
    gl_FragColor = vec4(texture2D(sTexture, vRedCoord).r, texture2D(sTexture, vGreenCoord).g, texture2D(sTexture, vBlueCoord).b, 1.0);
}
