precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform float uTime; // seconds

void main() {
    // six mirrored slices around the centre, turning slowly
    vec2 p = vTextureCoord - 0.5;
    float slice = 6.2831853 / 6.0;
    float angle = mod(atan(p.y, p.x) + uTime * 0.5, slice);
    angle = abs(angle - slice * 0.5);
    gl_FragColor = texture2D(sTexture, 0.5 + length(p) * vec2(cos(angle), sin(angle)));
}
