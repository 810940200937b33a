precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform vec2 sCenter;
uniform vec2 sSize;

void main() {
    // the picture only inside the ellipse around sCenter with half axes sSize
    vec2 d = (vTextureCoord - sCenter) / sSize;
    gl_FragColor = dot(d, d) <= 1.0 ? texture2D(sTexture, vTextureCoord) : vec4(0.0);
}
