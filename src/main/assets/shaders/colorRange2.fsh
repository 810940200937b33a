precision mediump float;
uniform sampler2D sTexture;
varying vec2 vTextureCoord;
varying vec4 vColor; // colour of black
varying vec4 vColor2; // colour of white
uniform float sLinesCount;

void main() {
    // sLinesCount horizontal lines, thicker where the picture is brighter
    float luma = dot(texture2D(sTexture, vTextureCoord).rgb, vec3(0.299, 0.587, 0.114));
    float line = step(fract(vTextureCoord.y * sLinesCount), luma);
    gl_FragColor = mix(vColor, vColor2, line);
}
