/*
 * Stands in for two GLES20 calls under Robolectric so a test can read back shader inputs: a
 * uniform's location is its name's index in a shared list, and glUniform1f stores the float under
 * that name.
 */
package org.cydera.mustar.editor.effects;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps Robolectric's GLES20 shadow and records the last value of each float uniform by name. */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
    /**
     * Static and keyed only by name, so the program argument is ignored and entries persist across
     * programs and calls.
     */
    static final List<String> names = new ArrayList<>();
    static final Map<String, Float> floats = new HashMap<>();

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (!names.contains(name)) {
            names.add(name);
        }
        return names.indexOf(name);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        floats.put(names.get(location), x);
    }
}
