/*
 * Runs a shader-based video effect by handing its load, render and unload steps to callbacks added
 * through the add methods. The callbacks call back into the helpers here to build programs, bind
 * the shared vertex buffer (a full-screen quad by default, packed at 4 floats or interleaved at 5
 * per vertex), pick sprite-sheet cells, bind start and end colors and draw. The layout chosen by
 * the last vertex setter fixes the offsets used by every buffer helper. The three lifecycle
 * methods remember the first thread to call any of them and report later calls from another thread
 * without stopping them.
 */
package org.cydera.mustar.editor.effects.animation;

import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.cydera.mustar.util.EffectNames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ShaderVideoEffect extends BaseEffect {
    private static String logTag="GeneralShaderVideoEffect";
    // full-screen quad as triangle strip: x, y, z, u, v per vertex
    private static final float[] quadVertices = {-1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, -1.0F, 0.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F,
            0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 1.0F};
    /**
     * After setColors this holds eight floats per vertex: start RGBA, then end RGBA, each in 0 to
     * 1.
     */
    private FloatBuffer colorBuffer;
    private boolean colorEnabled;
    private boolean interleavedColors;
    private ArrayList<TextureCallback> textureLoaders;
    private ArrayList<TextureCallback> textureUnloaders;
    private ArrayList<RenderCallback> renderCallbacks;
    /**
     * Only stored and returned here; the callbacks decide what it holds.
     */
    private int textureId;
    /**
     * Set by whichever of loadTextures, render or unloadTextures runs first, and cleared in copy
     * so a copy binds to its own first thread.
     */
    private Thread renderThread;
    private FloatBuffer vertexBuffer;
    // true: x, y, u, v per vertex; false: x, y, z, u, v per vertex
    private boolean packed;
    /**
     * Vertex count computed by the last vertex setter; drawQuad draws exactly this many.
     */
    private int vertexCount;
    /**
     * The identity methods return this array itself, so each call resets the array any earlier
     * caller still holds.
     */
    private float[] mvpMatrix;
    private float[] textureMatrix;

    @Override
    public void unloadTextures(Map<String, Object> userParams) {
        Thread currentThread = Thread.currentThread();
        // On a mismatch renderThread keeps its first value, and the callbacks below still run
        // after the report.
        if(renderThread!=null && renderThread!=currentThread) {
            Log.e(logTag, "WRONG THREAD");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("WRONG RENDER THREAD; current = "+currentThread.getName()+"; expected = "+renderThread.getName()));
        } else {
            renderThread = currentThread;
        }
        for (TextureCallback callback : textureUnloaders) {
            callback.apply(this, userParams);
            checkGlError("unloadTextures");
        }
    }

    public void addTextureLoader(TextureCallback callback) {
        this.textureLoaders.add(callback);
    }

    public void addRenderCallback(RenderCallback callback) {
        this.renderCallbacks.add(callback);
    }

    public void addTextureUnloader(TextureCallback callback) {
        this.textureUnloaders.add(callback);
    }

    /**
     * Returns null when either shader fails to compile or no program handle is created, deleting
     * any shader already made. A link failure instead returns the object with program set to 0 and
     * both shader handles still set, so callers must check program.program and can pass the object
     * to deleteProgram to free the shaders.
     */
    public ShaderProgram createProgram(String vsSource, String fSource) {
        ShaderProgram program = new ShaderProgram();
        int vertexShader = this.compileShader(35633, vsSource);
        if(vertexShader == 0) {
            return null;
        } else {
            this.checkGlError("loadShader");
            program.vertexShader = vertexShader;
            int fragmentShader = this.compileShader(35632, fSource);
            if(fragmentShader == 0) {
                GLES20.glDeleteShader(vertexShader);
                return null;
            } else {
                this.checkGlError("loadShader");
                program.fragmentShader = fragmentShader;
                int programHandle = GLES20.glCreateProgram();
                this.checkGlError("glCreateProgram");
                if(programHandle != 0) {
                    GLES20.glAttachShader(programHandle, vertexShader);
                    this.checkGlError("glAttachShader");
                    GLES20.glAttachShader(programHandle, fragmentShader);
                    this.checkGlError("glAttachShader");
                    GLES20.glLinkProgram(programHandle);
                    int[] linkStatus = new int[1];
                    GLES20.glGetProgramiv(programHandle, 35714, linkStatus, 0);
                    if(linkStatus[0] != 1) {
                        Log.e(logTag, "Could not link program: ");
                        Log.e(logTag, GLES20.glGetProgramInfoLog(programHandle));
                        GLES20.glDeleteProgram(programHandle);
                        programHandle = 0;
                    }

                    program.program = programHandle;
                    return program;
                } else {
                    GLES20.glDeleteShader(vertexShader);
                    GLES20.glDeleteShader(fragmentShader);
                    return null;
                }
            }
        }
    }

    /**
     * Each handle is deleted only if nonzero, so an object from a failed link, with program 0, is
     * accepted.
     */
    public void deleteProgram(ShaderProgram program) {
        if(program.fragmentShader != 0) {
            GLES20.glDeleteShader(program.fragmentShader);
        }

        if(program.vertexShader != 0) {
            GLES20.glDeleteShader(program.vertexShader);
        }

        if(program.program != 0) {
            GLES20.glDeleteProgram(program.program);
        }

        this.checkGlError("deleteShader");
    }

    /**
     * Overwrites only the x and y slots of the first points.length / 2 vertices, leaving texture
     * coordinates (and z in the 5-float layout) as they were; an odd trailing value is ignored.
     * points must not hold more pairs than vertexCount, or the writes run past the buffer. The
     * position is left after the last write, and enableVertexAttribs resets it.
     */
    public void writePoints(float[] points) {
        for(int i = 0; i < points.length / 2; ++i) {
            if (this.packed) {
                this.vertexBuffer.position(i * 4);
                this.vertexBuffer.put(points[i * 2]).put(points[i * 2 + 1]);
            } else {
                this.vertexBuffer.position(i * 5);
                this.vertexBuffer.put(points[i * 2]).put(points[i * 2 + 1]);
            }
        }

    }

    /**
     * Same as setGridTexCoordsWithOffset with an offset of 0.
     */
    public void setGridTexCoords(int index, int rows, int cols) {
        this.setGridTexCoordsWithOffset(index, rows, cols, 0.0F);
    }

    @Override
    public void loadTextures(Map<String, Object> userParams) {
        Thread currentThread = Thread.currentThread();
        if(renderThread!=null && renderThread!=currentThread) {
            Log.e(logTag, "WRONG THREAD");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("WRONG RENDER THREAD; current = "+currentThread.getName()+"; expected = "+renderThread.getName()));
        } else {
            renderThread = currentThread;
        }
        for (TextureCallback callback : textureLoaders) {
            callback.apply(this, userParams);
            checkGlError("loadTextures");
        }
    }

    /**
     * Maps the first four vertices onto one cell of a rows by cols grid; cells count left to right
     * and top to bottom because v is measured up from the bottom. An index past the last cell is
     * clamped to it, and offsetX is added to every cell width, moving each cell right by col times
     * offsetX. Example: rows 2, cols 3, index 4 gives col 1, row 1, u from 1/3 to 2/3 and v from 0
     * to 0.5, the bottom middle cell.
     */
    public void setGridTexCoordsWithOffset(int index, int rows, int cols, float offsetX) {
        int maxIndex = Math.min(index, rows * cols - 1);
        double textureHeight = 1.0F / (double)rows;
        double textureWidth = 1.0F / (double)cols + (double)offsetX;
        float col = (float)(maxIndex % cols);
        float row = (float)(maxIndex / cols);
        float u1 = (float)((double)col * textureWidth);
        float v1 = (float)((double)(rows - (int)row - 1) * textureHeight);
        float u2 = (float)((double)(col + 1.0F) * textureWidth);
        float v2 = (float)((double)(rows - (int)row) * textureHeight);
        // The writes target the u slot of vertices 0 to 3: floats 2, 6, 10, 14 with 4 per vertex,
        // or 3, 8, 13, 18 with 5, in the default quad's corner order of bottom-left, bottom-right,
        // top-left, top-right. The buffer must hold at least four vertices.
        if(this.packed) {
            this.vertexBuffer.position(2);
            this.vertexBuffer.put(u1).put(v1);
            this.vertexBuffer.position(6);
            this.vertexBuffer.put(u2).put(v1);
            this.vertexBuffer.position(10);
            this.vertexBuffer.put(u1).put(v2);
            this.vertexBuffer.position(14);
            this.vertexBuffer.put(u2).put(v2);
        } else {
            this.vertexBuffer.position(3);
            this.vertexBuffer.put(u1).put(v1);
            this.vertexBuffer.position(8);
            this.vertexBuffer.put(u2).put(v1);
            this.vertexBuffer.position(13);
            this.vertexBuffer.put(u1).put(v2);
            this.vertexBuffer.position(18);
            this.vertexBuffer.put(u2).put(v2);
        }

    }

    public int getTextureId() {
        return this.textureId;
    }

    public float[] identityMvpMatrix() {
        Matrix.setIdentityM(this.mvpMatrix, 0);
        return this.mvpMatrix;
    }

    public float[] identityTextureMatrix() {
        Matrix.setIdentityM(this.textureMatrix, 0);
        return this.textureMatrix;
    }

    /**
     * Each attribute pointer reads from the buffer's current position, so the position is moved to
     * the first position float and then to the first texture float before each call. The stride is
     * 16 bytes for 4 floats per vertex or 20 for 5; positions take 2 or 3 components and texture
     * coordinates always 2.
     */
    public void enableVertexAttribs(int maPositionHandle, int maTextureHandle) {
        if(this.packed) {
            this.vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(maPositionHandle, 2, 5126, false, 16, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            this.checkGlError("glEnableVertexAttribArray maPositionHandle");
            this.vertexBuffer.position(2);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, 5126, false, 16, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            this.checkGlError("glEnableVertexAttribArray maTextureHandle");
        } else {
            this.vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(maPositionHandle, 3, 5126, false, 20, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maPosition");
            GLES20.glEnableVertexAttribArray(maPositionHandle);
            this.checkGlError("glEnableVertexAttribArray maPositionHandle");
            this.vertexBuffer.position(3);
            GLES20.glVertexAttribPointer(maTextureHandle, 2, 5126, false, 20, this.vertexBuffer);
            this.checkGlError("glVertexAttribPointer maTextureHandle");
            GLES20.glEnableVertexAttribArray(maTextureHandle);
            this.checkGlError("glEnableVertexAttribArray maTextureHandle");
        }

    }

    /**
     * In the interleaved layout written by setColors, each vertex has its start color at float 0
     * and its end color at float 4, with a 32-byte stride, bound to the first and second handle.
     */
    public void enableColorAttribs(int aColorHandle, int aColorHandle2) {
        if(this.interleavedColors) {
            this.colorBuffer.position(0);
            GLES20.glVertexAttribPointer(aColorHandle, 4, 5126, false, 32, this.colorBuffer);
            this.checkGlError("glVertexAttribPointer mColorVertices");
            GLES20.glEnableVertexAttribArray(aColorHandle);
            this.checkGlError("glEnableVertexAttribArray aColorHandle");
            this.colorBuffer.position(4);
            GLES20.glVertexAttribPointer(aColorHandle2, 4, 5126, false, 32, this.colorBuffer);
            this.checkGlError("glVertexAttribPointer mColorVertices");
            GLES20.glEnableVertexAttribArray(aColorHandle2);
            this.checkGlError("glEnableVertexAttribArray aColorHandle");
        } else {
            GLES20.glVertexAttribPointer(aColorHandle, 4, 5126, false, 16, this.colorBuffer);
            this.checkGlError("glVertexAttribPointer mColorVertices");
            GLES20.glEnableVertexAttribArray(aColorHandle);
            this.checkGlError("glEnableVertexAttribArray aColorHandle");
        }

    }

    /**
     * Draws vertexCount vertices from index 0 with whatever attributes are enabled at that moment,
     * so enableVertexAttribs has to come first.
     */
    public void drawQuad() {
        checkGlError("before glDrawArrays");
        GLES20.glDrawArrays(5, 0, this.vertexCount);
        this.checkGlError("glDrawArrays");
    }

    public void disableVertexAttribs(int maPositionHandle, int maTextureHandle) {
        GLES20.glDisableVertexAttribArray(maTextureHandle);
        GLES20.glDisableVertexAttribArray(maPositionHandle);
    }

    @Override
    public void render(Map<String, Object> userParams, Map<String, Object> renderParams) {
        Thread currentThread = Thread.currentThread();
        if(renderThread!=null && renderThread!=currentThread) {
            Log.e(logTag, "WRONG THREAD");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("WRONG RENDER THREAD; current = "+currentThread.getName()+"; expected = "+renderThread.getName()));
        } else {
            renderThread = currentThread;
        }
        // Render callbacks run in the order they were added.
        for (RenderCallback callback : this.renderCallbacks) {
            checkGlError("before render");
            callback.apply(this, userParams, renderParams);
            checkGlError("render");
        }
    }

    /**
     * Mirrors enableColorAttribs: the second handle is only enabled, and so only disabled, in the
     * interleaved layout.
     */
    public void disableColorAttribs(int aColorHandle, int aColorHandle2) {
        GLES20.glDisableVertexAttribArray(aColorHandle);
        if(this.interleavedColors) {
            GLES20.glDisableVertexAttribArray(aColorHandle2);
        }

    }

    public boolean isColorEnabled() {
        return this.colorEnabled;
    }

    /**
     * Gives the copy fresh RenderCounters and no render thread, so its thread check starts over on
     * first use; a null from super.copy is passed through.
     */
    @Override
    public VideoEffect copy() {
        ShaderVideoEffect copy = (ShaderVideoEffect) super.copy();
        if(copy!=null) {
            copy.counters = new RenderCounters();
            copy.renderThread = null;
        }
        return copy;
    }

    /**
     * Returns the same flag as isColorEnabled, which only setColors sets.
     */
    public boolean isColorActive() {
        return this.colorEnabled;
    }

    /**
     * Returns 0 when no shader handle is created or compilation fails, logging the compile log and
     * deleting the failed shader; otherwise returns the handle.
     */
    public int compileShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        this.checkGlError("glCreateShader");
        if(shader != 0) {
            GLES20.glShaderSource(shader, source);
            this.checkGlError("glShaderSource");
            GLES20.glCompileShader(shader);
            this.checkGlError("glCompileShader");
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, 35713, compiled, 0);
            this.checkGlError("glGetShaderiv");
            if(compiled[0] == 0) {
                Log.e(logTag, "Could not compile shader " + shaderType + ":");
                Log.e(logTag, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        return shader;
    }

    public void setTextureId(int id) {
        this.textureId = id;
    }

    /**
     * Pairs startColors[i] with endColors[i] for vertex i, so endColors must be at least as long;
     * each entry takes 32 bytes, or eight floats. Channels are divided by 255, so a red of 128
     * becomes about 0.502.
     */
    public void setColors(int[] startColors, int[] endColors) {
        this.colorEnabled = true;
        this.interleavedColors = true;
        this.colorBuffer = ByteBuffer.allocateDirect(startColors.length * 32).order(ByteOrder.nativeOrder()).asFloatBuffer();

        for(int i = 0; i < startColors.length; ++i) {
            int color = startColors[i];
            this.colorBuffer.put((float)Color.red(color) / 255.0F);
            this.colorBuffer.put((float)Color.green(color) / 255.0F);
            this.colorBuffer.put((float)Color.blue(color) / 255.0F);
            this.colorBuffer.put((float)Color.alpha(color) / 255.0F);
            color = endColors[i];
            this.colorBuffer.put((float)Color.red(color) / 255.0F);
            this.colorBuffer.put((float)Color.green(color) / 255.0F);
            this.colorBuffer.put((float)Color.blue(color) / 255.0F);
            this.colorBuffer.put((float)Color.alpha(color) / 255.0F);
        }

        this.colorBuffer.position(0);
    }

    /**
     * Narrows each value to float and passes the result on as 5-float interleaved vertices.
     */
    public void setVerticesFromDoubles(double[] values) {
        float[] floats = new float[values.length];

        for(int i = 0; i < floats.length; ++i) {
            floats[i] = (float)values[i];
        }

        this.setInterleavedVertices(floats);
    }

    /**
     * Takes x, y, z, u, v per vertex. The buffer is reallocated when the vertex count changes or
     * it holds the smaller packed layout; otherwise it is overwritten in place.
     */
    public void setInterleavedVertices(float[] vertices) {
        if(this.packed || this.vertexCount != vertices.length / 5) {
            this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.vertexBuffer.position(0);
        }

        this.vertexBuffer.put(vertices).position(0);
        // Floats beyond a multiple of 5 are not counted; the 20-float default quad gives 4.
        this.vertexCount = vertices.length / 5;
        this.packed = false;
    }

    /**
     * Loads 4 values per vertex into the packed layout. Reusing the buffer when the count is
     * unchanged is enough, because a buffer sized for that count in either layout holds at least 4
     * floats per vertex; a 16-value list after the default quad reuses its 20-float buffer.
     */
    public void setVerticesFromList(ArrayList<Double> values) {
        if(this.vertexCount != values.size() / 4) {
            this.vertexBuffer = ByteBuffer.allocateDirect(values.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.vertexBuffer.position(0);
        }

        Iterator<?> iterator = values.iterator();

        while(iterator.hasNext()) {
            this.vertexBuffer.put(((Double)iterator.next()).floatValue());
        }

        this.vertexBuffer.position(0);
        this.vertexCount = values.size() / 4;
        this.packed = true;
    }

    /**
     * Uses the same reuse rule as setVerticesFromList, from a float array.
     */
    public void setPackedVertices(float[] vertices) {
        if(this.vertexCount != vertices.length / 4) {
            this.vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            this.vertexBuffer.position(0);
        }

        this.vertexBuffer.put(vertices).position(0);
        this.vertexCount = vertices.length / 4;
        this.packed = true;
    }

    /**
     * Looks up the display name for nameKey through EffectNames and defers to the other
     * constructor.
     */
    public ShaderVideoEffect(EffectNames.EffectKey nameKey, String effectName, int layer) {
        this(EffectNames.getInstance().get(nameKey), effectName, layer);
    }

    public ShaderVideoEffect(String name, String effectName, int layer) {
        super(name, effectName, layer);
        this.vertexCount = 0;
        this.textureLoaders = new ArrayList<>();
        this.textureUnloaders = new ArrayList<>();
        this.renderCallbacks = new ArrayList<>();
        // Both matrices hold zeros until an identity method is called.
        this.mvpMatrix = new float[16];

        this.textureMatrix = new float[16];
        // vertexCount is still 0 here, so this allocates a fresh buffer for the 4-vertex default
        // quad.
        this.setInterleavedVertices(quadVertices);
        this.colorEnabled = false;
        this.interleavedColors = false;
    }

    /**
     * Called by render with this effect, so the callback can use its helpers and state.
     */
    public interface RenderCallback {
        void apply(ShaderVideoEffect effect, Map<String, Object> userParams, Map<String, Object> renderParams);
    }

    /**
     * Called by loadTextures or unloadTextures, depending on which list it was added to.
     */
    public interface TextureCallback {
        void apply(ShaderVideoEffect effect, Map<String, Object> userParams);
    }
}
