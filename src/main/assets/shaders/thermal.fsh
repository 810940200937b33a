precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
uniform sampler2D uThermalMap; // colours from cold (left) to hot (right)

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    float luma = dot(color.rgb, vec3(0.299, 0.587, 0.114));
    gl_FragColor = vec4(texture2D(uThermalMap, vec2(luma, 0.5)).rgb, color.a);
}
