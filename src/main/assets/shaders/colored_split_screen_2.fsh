precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform sampler2D uColorMap; // per half: colours from dark (left) to light (right)

void main() {
    // the picture twice, one above the other, brightness mapped to the colours of each half of the map
    vec2 coord = vec2(vTextureCoord.x, fract(vTextureCoord.y * 2.0));
    vec4 color = texture2D(sTexture, coord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    float band = floor(vTextureCoord.y * 2.0);
    gl_FragColor = vec4(texture2D(uColorMap, vec2(luma, (band + 0.5) * 0.5)).rgb, 1.0);
}
