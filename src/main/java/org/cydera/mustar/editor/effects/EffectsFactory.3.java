package org.cydera.mustar.editor.effects;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.opengl.GLES20;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import org.cydera.mustar.common.Constants.EffectNames;
import org.cydera.mustar.editor.effects.animation.BaseEffect;
import org.cydera.mustar.editor.effects.animation.Interpolator;
import org.cydera.mustar.editor.effects.animation.PingPongEasing;
import org.cydera.mustar.editor.effects.animation.ShaderProgram;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SineEasing;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

/**
 * Builds video effects from bridge data. Shared sprite textures are reference-counted in the
 * shared map, keyed by texture name.
 */
public class EffectsFactory {
    private static Map<String, Method> methodCache = new HashMap<>();
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    // Loads a sprite texture once and shares it between effects through a reference count
    private static void addSharedTexture(ShaderVideoEffect videoEffect, final String textureName, final String spriteName) {
        // The keys are derived from textureName, so every effect given the same name shares one
        // texture and one count in the shared map. For example, "BrokenMirrorTexture" also uses
        // "BrokenMirrorTextureSize" and "BrokenMirrorTextureRefCount".
        final String sizeKey = textureName + "Size";
        final String refCountKey = textureName + "RefCount";

        // The first load creates the texture and stores its id, its size and a count of 1. Each
        // later load only adds one to the count.
        ShaderVideoEffect.TextureCallback textureLoader = (effect, data) -> {
            if (!data.containsKey(textureName)) {
                BaseEffect.SpriteTexture spriteTexture = effect.loadSprite(spriteName);
                data.put(textureName, spriteTexture.id);
                data.put(sizeKey, spriteTexture.size);
                data.put(refCountKey, 1);
            } else {
                data.put(refCountKey, (Integer) data.get(refCountKey) + 1);
            }
        };

        // Unloading without an earlier load does nothing. The GL texture is deleted and all three
        // keys are removed only when the count drops to zero. For example, two loads followed by
        // one unload leave the texture in place with a count of 1.
        ShaderVideoEffect.TextureCallback textureUnloader = (effect, data) -> {
            if (!data.containsKey(refCountKey)) {
                return;
            }

            int refCount = (Integer)data.get(refCountKey) - 1;
            if (refCount <= 0) {
                int[] textures = {(Integer)data.get(textureName)};
                GLES20.glDeleteTextures(1, textures, 0);
                data.remove(textureName);
                data.remove(sizeKey);
                data.remove(refCountKey);
            } else {
                data.put(refCountKey, refCount);
            }
        };

        videoEffect.addTextureLoader(textureLoader);
        videoEffect.addTextureUnloader(textureUnloader);

        // When no loader has run yet, the first render loads the texture into the shared map, with
        // a count of 1. If the stored id no longer names a texture in the current GL context, the
        // sprite is loaded again and only its id is replaced. The size and the reference count
        // stay as they were.
        videoEffect.addRenderCallback((effect, data, shared) -> {
            if (!shared.containsKey(textureName)) {
                textureLoader.apply(effect, shared);
            }
            
            if (!GLES20.glIsTexture((Integer)shared.get(textureName))) {
                BaseEffect.SpriteTexture spriteTexture = effect.loadSprite(spriteName);
    
                int textureId = spriteTexture.id;
                shared.put(textureName, textureId);
            }
        });
    }

    /**
     * This works like addSharedTexture, but the sprite is built from the bitmap that the Callable
     * supplies instead of a named sprite. The Callable is used again whenever the texture has to
     * be rebuilt.
     */
    private static void addSharedBitmapTexture(ShaderVideoEffect shaderVideoEffect, final String textureName, final Callable<Bitmap> spriteBitmapCallable) {
        final String sizeKey = textureName + "Size";
        final String refCountKey = textureName + "RefCount";

        ShaderVideoEffect.TextureCallback textureLoader = (effect, data) -> {
            if (!data.containsKey(textureName)) {
                BaseEffect.SpriteTexture spriteTexture = effect.createSprite(spriteBitmapCallable);
                data.put(textureName, spriteTexture.id);
                data.put(sizeKey, spriteTexture.size);
                data.put(refCountKey, 1);
            } else {
                data.put(refCountKey, (Integer)data.get(refCountKey) + 1);
            }
        };

        // This unloader reads the count without a presence check, so it expects a matching earlier
        // load for the same textureName.
        ShaderVideoEffect.TextureCallback textureUnloader = (effect, data) -> {
            int refCount = (Integer)data.get(refCountKey) - 1;
            if (refCount <= 0) {
                int[] textures = {(Integer)data.get(textureName)};
                GLES20.glDeleteTextures(1, textures, 0);
                data.remove(textureName);
                data.remove(sizeKey);
                data.remove(refCountKey);
            } else {
                data.put(refCountKey, refCount);
            }
        };

        shaderVideoEffect.addTextureLoader(textureLoader);
        shaderVideoEffect.addTextureUnloader(textureUnloader);

        shaderVideoEffect.addRenderCallback((effect, data, shared) -> {
            if (!shared.containsKey(textureName)) {
                textureLoader.apply(effect, shared);
            }

            if (!GLES20.glIsTexture((Integer)shared.get(textureName))) {
                BaseEffect.SpriteTexture spriteTexture = effect.createSprite(spriteBitmapCallable);

                int textureId = spriteTexture.id;
                shared.put(textureName, textureId);
            }
        });
    }

    /**
     * Decides per frame, from the effect and its frame data, whether the pass draws.
     */
    interface Condition {
        boolean check(ShaderVideoEffect videoEffect, Map<String, Object> map);
    }

    /**
     * Runs with the program already in use and before the matrices are uploaded. miscUniforms is
     * the per-frame data map, and sharedData is the map that shared textures live in.
     */
    interface ShaderSetup {
        void apply(ShaderVideoEffect videoEffect, int programId, Map<String, Object> miscUniforms, Map<String, Object> sharedData);
    }

    /**
     * Adds one draw pass that compiles the given shader pair, draws a single quad and deletes the
     * program again on every frame it runs. The sources are read once here, not per frame. A null
     * condition means the pass draws on every frame.
     */
    private static void addProgramPass(ShaderVideoEffect shaderVideoEffect, final String vertexShaderName, final String fragmentShaderName, final Condition condition, final ShaderSetup setup) {
        final String vertexShaderSource = readShaderSource(vertexShaderName);
        final String fragmentShaderSource = readShaderSource(fragmentShaderName);

        shaderVideoEffect.addRenderCallback((effect, data, shared) -> {
            if (condition == null || condition.check(effect, data)) {
                ShaderProgram program = effect.createProgram(vertexShaderSource, fragmentShaderSource);
                if (program == null) {
                    return;
                }

                int uMVPMatrix = GLES20.glGetUniformLocation(program.id, "uMVPMatrix");
                int uSTMatrix = GLES20.glGetUniformLocation(program.id, "uSTMatrix");
                int sTexture = GLES20.glGetUniformLocation(program.id, "sTexture");

                float[] mvpMatrix = (float[])data.get("mvpMatrix");
                float[] stMatrix = (float[])data.get("stMatrix");

                final float[] mvpUniform = effect.identityMvpMatrix();
                final float[] stUniform = effect.identityTextureMatrix();

                // The matrix is copied into an identity matrix, so a shorter array only overwrites
                // the leading entries and the rest keeps identity values. A missing matrix leaves
                // the identity matrix unchanged.
                if (mvpMatrix != null) {
                    System.arraycopy(mvpMatrix, 0, mvpUniform, 0, mvpMatrix.length);
                }

                if (stMatrix != null) {
                    System.arraycopy(stMatrix, 0, stUniform, 0, stMatrix.length);
                }

                // The copies are stored before setup runs and uploaded only after it, so a
                // ShaderSetup can change mvpMatrixTemp or stMatrixTemp in place and its changes
                // reach the shader. Moving the upload above setup would drop those changes.
                data.put("mvpMatrixTemp", mvpUniform);
                data.put("stMatrixTemp", stUniform);

                GLES20.glUseProgram(program.id);
                Integer framePosition = (Integer)data.get("framePos");
                // With no framePos in the data, the sampler reads texture unit 1.
                GLES20.glUniform1i(sTexture, (framePosition != null ? framePosition : 1));

                if (setup != null) {
                    setup.apply(effect, program.id, data, shared);
                }

                GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, mvpUniform, 0);
                GLES20.glUniformMatrix4fv(uSTMatrix, 1, false, stUniform, 0);

                int position = GLES20.glGetAttribLocation(program.id, "aPosition");
                int textureCoord = GLES20.glGetAttribLocation(program.id, "aTextureCoord");

                effect.enableVertexAttribs(position, textureCoord);

                int color = -1;
                int color2 = -1;

                if (effect.isColorActive()) {
                    color = GLES20.glGetAttribLocation(program.id, "aColor");

                    // aColor2 is looked up only when colour is enabled. Otherwise -1 is passed on
                    // for it, alongside the aColor location.
                    if (effect.isColorEnabled()) {
                        color2 = GLES20.glGetAttribLocation(program.id, "aColor2");
                    }

                    effect.enableColorAttribs(color, color2);
                }

                effect.drawQuad();

                effect.disableVertexAttribs(position, textureCoord);

                if (effect.isColorActive()) {
                    effect.disableColorAttribs(color, color2);
                }

                // The program is unbound before it is deleted, so it is not left current once it
                // is freed.
                GLES20.glUseProgram(0);

                effect.deleteProgram(program);
            }
        });
    }

    /**
     * Returns null for a null array. Each entry gives "from" and "to" in seconds, and these are
     * truncated to whole milliseconds: 1.2345 s becomes 1234. Entries for which
     * createEffectFromData returns null are left out of the timeline.
     */
    public static EffectTimeline createCollectionFromData(ReadableArray arrayData) {
        if (arrayData == null) {
            return null;
        }

        EffectTimeline timeline = new EffectTimeline();

        int size = arrayData.size();
        for (int i = 0; i < size; i++) {
            ReadableMap videoEffectData = arrayData.getMap(i);
            int from = ((int)(videoEffectData.getDouble("from") * 1000));
            int to = ((int)(videoEffectData.getDouble("to") * 1000));
            VideoEffect effect = createEffectFromData(videoEffectData.getMap("effectData"));
            if (effect == null) {
                continue;
            }

            effect.setTimeRange(from, to);
            timeline.add(effect);
        }

        return timeline;
    }

    /**
     * Times in the data are in seconds and are stored in milliseconds. With the defaults, progress
     * rises over 0–100 ms, stays at 1 from 100 to 600 ms, then runs through the fade window up to
     * 1600 ms, and is 0 after that.
     */
    public static VideoEffect createColorBurstEffect(ReadableMap eData) {
        long appearTime = 100;
        long fadeTime = 1000;
        long burstTime = 500;

        int whiteColor = Color.WHITE;
        if (eData != null) {
            if (eData.hasKey("colorWhite")) {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                whiteColor = Color.parseColor(eData.getString("colorWhite"));
            }

            if (eData.hasKey("appearTime")) {
                appearTime = ((long)(eData.getDouble("appearTime") * 1000));
            }

            if (eData.hasKey("fadeTime")) {
                fadeTime = ((long)(eData.getDouble("fadeTime") * 1000));
            }

            if (eData.hasKey("burstTime")) {
                burstTime = ((long)(eData.getDouble("burstTime") * 1000));
            }
        }

        final long FINAL_APPEAR_TIME = appearTime;
        final long FINAL_FADE_TIME = fadeTime;
        final long FINAL_BURST_TIME = burstTime;
        final int FINAL_WHITE_COLOR = whiteColor;

        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMixEffectName", "ColorMixEffect", 0);
        effect.setReversed(true);
        setupShaderEffect(effect, "simple.vsh", "simpleMix.fsh", (videoEffect, programId, data, shared) -> {
            int sColor = GLES20.glGetUniformLocation(programId, "sColor");
            int sProgress = GLES20.glGetUniformLocation(programId, "sProgress");
            
            setColorUniform(sColor, FINAL_WHITE_COLOR);

            long playerTime = (Long)data.get("playerTime");
            // Effect time is measured from getCurrentIndex(), not from the start of playback.
            long effectTime = playerTime - videoEffect.getCurrentIndex();

            if (effectTime < FINAL_APPEAR_TIME) {
                float alpha = Interpolator.CUSTOM.interpolate(0, FINAL_APPEAR_TIME, effectTime);
                GLES20.glUniform1f(sProgress, alpha);
            } else if (effectTime >= FINAL_APPEAR_TIME && effectTime < FINAL_APPEAR_TIME + FINAL_BURST_TIME) {
                GLES20.glUniform1f(sProgress, 1.f);
            } else if (effectTime >= FINAL_APPEAR_TIME + FINAL_BURST_TIME && effectTime < FINAL_APPEAR_TIME + FINAL_BURST_TIME + FINAL_FADE_TIME) {
                float beta = Interpolator.CUSTOM.interpolate(0, FINAL_FADE_TIME, FINAL_FADE_TIME - effectTime - FINAL_BURST_TIME - FINAL_APPEAR_TIME);
                GLES20.glUniform1f(sProgress, beta);
            } else {
                GLES20.glUniform1f(sProgress, 0.f);
            }
        });

        return effect;
    }

    public static VideoEffect createChromaticEffect(ReadableMap eData) {
        final float CYCLES = getFloatOr(eData, "period", 1.0f);
        final float AMPLITUDE = getFloatOr(eData, "amplitude", 0.5f / 15.0f);

        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.ChromaticEffectName, "JMChromaticFilter", 0);
        effect.setName("sprites/preview_chromatic");
        effect.setReversed(true);
        // A period of 1 passes 500 to the easing, and a period of 2 passes 1000.
        effect.setInterpolator(new PingPongEasing(new SineEasing(), CYCLES * 500, false));
        setupShaderEffect(effect, "chromatic.vsh", "chromatic.fsh", (videoEffect, programId, data, shared) -> {
            int uSourceRate = GLES20.glGetUniformLocation(programId, "uSourceRate");

            // dstSize has to be present. For 1920×1080, uSourceRate is about 1.778.
            PointF sourceSize = (PointF)data.get("dstSize");

            GLES20.glUniform1f(uSourceRate, sourceSize.x / sourceSize.y);

            int uChromaticRadiusHandleRed = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleRed");
            int uChromaticRadiusHandleGreen = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleGreen");
            int uChromaticRadiusHandleBlue = GLES20.glGetUniformLocation(programId, "uChromaticRadiusHandleBlue");

            long playerTime = (Long) data.get("playerTime");
            // The default amplitude is 0.5 / 15, about 0.0333, which scales the eased value taken
            // from the range 0 to -1.
            double radius = videoEffect.getInterpolator().interpolate(0, -1, playerTime) * AMPLITUDE;
            // A full turn gives cos = 1 and sin ≈ 0, so the red offset lies along the x axis.
            double angleRed = Math.PI * 2;
            double angleGreen = 2.092300707290802;
            double angleBlue = 4.184601414581604;

            GLES20.glUniform2f(uChromaticRadiusHandleRed, (float)(radius * Math.cos(angleRed)), (float)(radius * Math.sin(angleRed)));
            GLES20.glUniform2f(uChromaticRadiusHandleGreen, (float)(radius * Math.cos(angleGreen)), (float)(radius * Math.sin(angleGreen)));
            GLES20.glUniform2f(uChromaticRadiusHandleBlue, (float)(radius * Math.cos(angleBlue)), (float)(radius * Math.sin(angleBlue)));
        });

        return effect;
    }

    public static VideoEffect createColorMirrorEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMirrorEffectName", "ColorMirrorEffect", 0);
        effect.setName("sprites/color_mirror_2_bg");
        effect.setReversed(true);

        // Each row holds five values, and the third is always 0. Adding or removing a row changes
        // the count that the colour arrays have to match.
        effect.setVerticesFromDoubles(new double[] {
            -1,                           1,                   0,                           1,                           0.53406554,
            -1,                           0.453202,            0,                           1,                           0.26066655,
            1,                            1,                   0,                           0,                           0.53406554,
            0.2731377,                    0.453202,            0,                           0.36343116,                  0.26066655,
            1,                            0.84236455,          0,                           0,                           0.45524782,
            1,                            0.84236455,          0,                           0.70719755,                  0.5600996,
            0.2731377,                    0.453202,            0,                           0.34376642,                  0.36551833,
            1,                            0.059113264,         0,                           0.70719755,                  0.16847396,
            0.2731377,                    0.453202,            0,                           0.63656884,                  0.6427348,
            1,                            0.059113264,         0,                           1,                           0.44569045,
            -1,                           0.453202,            0,                           0,                           0.6427348,
            1,                            -0.4014778,          0,                           1,                           0.21539491,
            -1,                           0.17241383,          0,                           0,                           0.50234073,
            0.34537244,                   -0.40394092,         0,                           0.6726862,                   0.21416336,
            0.18284428,                   -0.4975369,          0,                           0.59142214,                  0.16736537,
            0.18284428,                   -0.4975369,          0,                           0.13846058,                  0.27756548,
            -1,                           0.17241383,          0,                           0.7298827,                   0.61254084,
            -0.72911966,                  -1,                  0,                           0.59444255,                  0.026333915,
            -1,                           -1,                  0,                           0.7298827,                   0.026333915,
            -0.72911966,                  -1,                  0,                           0.00034466386,               0.2949099,
            -0.72911966,                  -1,                  0,                           0.00034466386,               0.2949099,
            0.34537244,                   -0.40394092,         0,                           0.5375907,                   0.59293944,
            1,                            -1,                  0,                           0.86490446,                  0.2949099,
            1,                            -0.4014778,          0,                           0.86490446,                  0.594171
        });

        // There is one colour per vertex row: 5 + 3 + 7 + 4 + 5 = 24 entries in each array, which
        // matches the 24 rows above. Both arrays have to stay the same length as the vertex list.
        effect.setColors(
            new int[] {
                Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"), Color.parseColor("#0D2333"),
                Color.parseColor("#191474"), Color.parseColor("#191474"), Color.parseColor("#191474"),
                Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"), Color.parseColor("#a31c1f"),
                Color.parseColor("#3a114b"), Color.parseColor("#3a114b"), Color.parseColor("#3a114b"), Color.parseColor("#3a114b"),
                Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c"), Color.parseColor("#16342c")
            },
            new int[] {
                Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"), Color.parseColor("#5FE6F7"),
                Color.parseColor("#E463A1"), Color.parseColor("#E463A1"), Color.parseColor("#E463A1"),
                Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"), Color.parseColor("#ffFB83"),
                Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"), Color.parseColor("#A37BFD"),
                Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91"), Color.parseColor("#63DF91")
            }
        );

        setupShaderEffect(effect, "shards.vsh", "shards.fsh", null);
        return effect;
    }

    public static VideoEffect createASCIIEffect(ReadableMap eData) {
        // The default symbol size is 0.03 when the data has no "symbolSize".
        final float SYMBOL_SIZE = getFloatOr(eData, "symbolSize", 0.03f);

        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.ASCIIEffectName, "JMASCIIFilter", 0);
        effect.setName("sprites/preview_ascii");
        effect.setReversed(true);
        setupShaderEffect(effect, "simpleST.vsh", "ascii.fsh", (videoEffect, programId, data, shared) -> {
            int uSourceRate = GLES20.glGetUniformLocation(programId, "uSourceRate");
            int uSymbolSize = GLES20.glGetUniformLocation(programId, "uSymbolSize");
            PointF sourceSize = (PointF)data.get("dstSize");
            GLES20.glUniform1f(uSourceRate, sourceSize.x / sourceSize.y);
            GLES20.glUniform1f(uSymbolSize, SYMBOL_SIZE);
        });

        return effect;
    }

    public static VideoEffect createColorMirror2Effect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("ColorMirror2EffectName", "ColorMirror2Effect", 0);
        effect.setName("sprites/color_mirror_3_bg");
        effect.setReversed(true);
        // The name given here is also the key that the setup reads back from the shared map, so
        // the two strings must match.
        addSharedTexture(effect, "ColorMirror2Effect", "colored_split_screen_2");
        setupShaderEffect(effect, "simpleST.vsh", "colored_split_screen_2.fsh", (videoEffect, programId, data, shared) -> {
            // These filter settings apply to whichever texture is bound on the active unit at this
            // point, which is before the colour map is bound to unit 2.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            int uColorMap = GLES20.glGetUniformLocation(programId, "uColorMap");
            int textureId = (Integer)shared.get("ColorMirror2Effect");
            // The colour map goes on unit 2, so it stays apart from the source sampler, which uses
            // unit 1 when framePos is absent.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uColorMap, 2);
        });

        return effect;
    }

    public static VideoEffect createBrokenMirror() {
        ShaderVideoEffect effect = new ShaderVideoEffect(EffectNames.BrokenMirrorEffectName, "JMBrokenMirrorFilter", 0);
        effect.setName("sprites/preview_broken_mirror");
        effect.setReversed(true);
        // "BrokenMirrorTexture" is the shared-map key read in the setup below. Changing one
        // without the other fails the Integer cast on a null value.
        addSharedTexture(effect, "BrokenMirrorTexture", "broken_mirror_opengl");
        setupShaderEffect(effect, "simpleST.vsh", "broken_mirror.fsh", (videoEffect, programId, data, shared) -> {
            int uMirrorMap = GLES20.glGetUniformLocation(programId, "uMirrorMap");
            int textureId = (Integer)shared.get("BrokenMirrorTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(uMirrorMap, 2);
        });

        return effect;
    }

    public static VideoEffect createBrokenMirror2Effect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("BrokenMirror2EffectName", "BrokenMirror2Effect", 0);
        effect.setName("sprites/broken_mirror_1_bg");
        effect.setReversed(true);
        // This uses the same five-values-per-row layout as the colour mirror mesh, but no colours
        // are set for it.
        effect.setVerticesFromDoubles(new double[] {
            -1,                           1,                   0,                           0.2420486,                   0.8624505,
            -1,                           0.865625,            0,                           0.2420486,                   0.795263,
            0.4388889,                    1,                   0,                           0.9614931,                   0.8624505,
            0.4388889,                    0.865625,            0,                           0.9614931,                   0.795263,
            0.4388889,                    1,                   0,                           0.00844121,                  0.28877944,
            0.4388889,                    0.865625,            0,                           0.00844121,                  0.22159195,
            1,                            1,                   0,                           0.28899676,                  0.28877944,
            1,                            0.865625,            0,                           0.28899676,                  0.22159195,
            1,                            0.865625,            0,                           1,                           0.5471183,
            -1,                           0.865625,            0,                           0,                           0.5471183,
            -1,                           0.51874995,          0,                           0,                           0.3736808,
            -1,                           0.51874995,          0,                           0.2656154,                   0.2303145,
            0.3777778,                    0.77656245,          0,                           0.9545043,                   0.35922074,
            -1,                           0.23125005,          0,                           0.2656154,                   0.08656454,
            0.3777778,                    0.77656245,          0,                           0.8118272,                   0.925314,
            -1,                           0.23125005,          0,                           0.122938305,                 0.6526578,
            -1,                           0.012500048,         0,                           0.122938305,                 0.5432828,
            -1,                           0.012500048,         0,                           0.122938305,                 0.5432828,
            0.3777778,                    0.77656245,          0,                           0.8118272,                   0.925314,
            0.14999998,                   -0.72187495,         0,                           0.6979383,                   0.1760953,
            0.5333333,                    -0.665625,           0,                           0.8896049,                   0.2042203,
            0.5333333,                    -0.665625,           0,                           0.38184404,                  0.052537844,
            0.44444442,                   0,                   0,                           0.3373996,                   0.38535035,
            1,                            -0.6,                0,                           0.6151774,                   0.08535032,
            0.44444442,                   0,                   0,                           0.06334269,                  0.50646627,
            1,                            -0.6,                0,                           0.34112048,                  0.20646629,
            0.3777778,                    0.77656245,          0,                           0.030009389,                 0.8947475,
            1,                            -0.6,                0,                           0.78016293,                  0.16267878,
            0.3777778,                    0.77656245,          0,                           0.46905184,                  0.85096,
            1,                            0.865625,            0,                           0.78016293,                  0.8954913,
            1,                            0.865625,            0,                           1,                           0.98628587,
            1,                            -0.6,                0,                           1,                           0.25347334,
            1,                            -1,                  0,                           1,                           0.05347334,
            -1,                           -1,                  0,                           0,                           0.05347334,
            -1,                           -1,                  0,                           0,                           0.05347334,
            -1,                           -0.88125,            0,                           0,                           0.11284833,
            1,                            -0.6,                0,                           1,                           0.25347334,
            1,                            -0.6,                0,                           1,                           0.6170875,
            -1,                           -0.88125,            0,                           0,                           0.47646248,
            -1,                           -0.88125,            0,                           0,                           0.47646248,
            -1,                           -0.4375,             0,                           0,                           0.6983375,
            0.14999998,                   -0.72187495,         0,                           0.575,                       0.55615,
            -1,                           -0.4375,             0,                           0.3228902,                   0.18702137,
            0.14999998,                   -0.72187495,         0,                           0.8978902,                   0.044833906,
            -1,                           0.012500048,         0,                           0.3228902,                   0.4120214
        });

        setupShaderEffect(effect, "simple.vsh", "simple.fsh", null);
        return effect;
    }
}
