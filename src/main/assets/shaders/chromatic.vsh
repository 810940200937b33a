uniform mat4 uMVPMatrix;
uniform mat4 uSTMatrix;
uniform float uSourceRate;
uniform vec2 uChromaticRadiusHandleRed;
uniform vec2 uChromaticRadiusHandleGreen;
uniform vec2 uChromaticRadiusHandleBlue;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vRedCoord;
varying vec2 vGreenCoord;
varying vec2 vBlueCoord;

// shifts each colour channel by its own offset; y is scaled by width / height to keep offsets round
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vec2 coord = (uSTMatrix * aTextureCoord).xy;
    vec2 aspect = vec2(1.0, uSourceRate);
    vRedCoord = coord + uChromaticRadiusHandleRed * aspect;
    vGreenCoord = coord + uChromaticRadiusHandleGreen * aspect;
    vBlueCoord = coord + uChromaticRadiusHandleBlue * aspect;
}
