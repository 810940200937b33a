precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uSourceRate; // width / height
uniform float uRadius;

void main() {
    // outside the circle of radius uRadius (in half heights) the edge of the circle is stretched outwards
    vec2 aspect = vec2(uSourceRate, 1.0);
    vec2 p = (vTextureCoord - 0.5) * aspect;
    float r = length(p);
    float edge = uRadius * 0.5;
    if (r > edge) {
        p *= edge / r;
    }
    gl_FragColor = texture2D(sTexture, p / aspect + 0.5);
}
