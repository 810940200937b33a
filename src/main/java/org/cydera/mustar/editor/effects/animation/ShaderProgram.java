/*
 * Holds the handles of one vertex shader, fragment shader and linked program; 0 means none.
 */
package org.cydera.mustar.editor.effects.animation;

public class ShaderProgram {
    public int vertexShader;
    public int fragmentShader;
    public int program;

    public ShaderProgram() {
    }
}
