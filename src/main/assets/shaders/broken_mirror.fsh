precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform sampler2D uMirrorMap; // red and green move each shard

void main() {
    vec2 shift = texture2D(uMirrorMap, vTextureCoord).rg - 0.5;
    gl_FragColor = texture2D(sTexture, vTextureCoord + shift * 0.2);
}
