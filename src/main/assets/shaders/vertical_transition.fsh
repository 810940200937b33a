precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uTransitionProgress;

void main() {
    gl_FragColor = texture2D(sTexture, vec2(vTextureCoord.x, fract(vTextureCoord.y + uTransitionProgress)));
}
