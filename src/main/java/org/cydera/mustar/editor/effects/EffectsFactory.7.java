package org.cydera.mustar.editor.effects;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.cydera.mustar.calculator.Calculator;
import org.cydera.mustar.calculator.EvalContext;
import org.cydera.mustar.calculator.Expression;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.ShaderProgram;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

public class EffectsFactory {
    private static Map<String, Method> methodCache = new HashMap<>();
    private static Map<String, Method> fallbackMethodCache = new HashMap<>();

    interface ValueGetter<T> {
        T evaluate(ShaderVideoEffect effect, Map<String, Object> inputs);
    }

    /**
     * Dispatches on config's "type" field. Each "animated_" variant uses the same builder as its
     * plain form. An unknown or missing type returns null.
     */
    private static VideoEffect createEffectByType(String type, String shaderName, int layer, ReadableMap config) {
        String effectProvider = config.getString("type");
        if (TextUtils.equals(effectProvider, "id")) {
            // This branch builds from the config's own id and data, so the type, shaderName and
            // layer arguments are not used.
            return createEffectById(config.getString("id"), config.getMap("data"));
        } else if (TextUtils.equals(effectProvider, "touch") || TextUtils.equals(effectProvider, "animated_touch")) {
            return createSpriteLayer(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "particle") || TextUtils.equals(effectProvider, "animated_particle")) {
            return createParticleEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "mask") || TextUtils.equals(effectProvider, "animated_mask")) {
            return createDataEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "frame") || TextUtils.equals(effectProvider, "animated_frame")) {
            return createFrameEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "sprite")) {
            return createSpriteEffect(type, shaderName, layer, config);
        } else if (TextUtils.equals(effectProvider, "generic")) {
            return createGenericEffect(type, shaderName, layer, config);
        }
        return null;
    }

    private static VideoEffect createFaceOnlyEffect() {
        ShaderVideoEffect effect = new ShaderVideoEffect("", "", 2);
        effect.setSimpleFaceTracking(true);
        addProgramPass(effect, "simpleST.vsh", "face_only.fsh", null, (e, program, inputs, outputs) -> {
            int sCenter = GLES20.glGetUniformLocation(program, "sCenter");
            int sSize = GLES20.glGetUniformLocation(program, "sSize");
            RectF faceRect = (RectF) inputs.get("faceBounds");
            if (faceRect != null) {
                float halfWidth = faceRect.width() / 4;
                float halfHeight = faceRect.height() / 4;
                // This maps faceBounds from the -1..1 range to 0..1. Width/4 is half the rect's
                // width after that mapping. Example: left -0.5 and width 1 give left 0.25,
                // half-width 0.25 and center x 0.5.
                GLES20.glUniform2f(sCenter, faceRect.left / 2f + 0.5f + halfWidth, faceRect.top / 2f + 0.5f + halfHeight);
                GLES20.glUniform2f(sSize, halfWidth * 0.85f, halfHeight * 1.1f);
            } else {
                // With no face, the center is put at -1,-1 with a tiny size, so the region falls
                // outside the 0..1 frame.
                GLES20.glUniform2f(sCenter, -1f, -1f);
                GLES20.glUniform2f(sSize, 0.01f, 0.01f);
            }
        });
        return effect;
    }

    private static ShaderVideoEffect createFrameEffect(String type, String shaderName, int layer, ReadableMap config) {
        ShaderVideoEffect videoEffect = new ShaderVideoEffect(type, shaderName, layer);
        // Every capability flag is false when its key is absent.
        videoEffect.setFilter(config.hasKey("isFilter") && config.getBoolean("isFilter"));
        videoEffect.setSimpleFaceTracking(config.hasKey("needSimpleFaceTracking") && config.getBoolean("needSimpleFaceTracking"));
        videoEffect.setFaceTracking(config.hasKey("needFaceTracking") && config.getBoolean("needFaceTracking"));
        videoEffect.setMusicAnalyzing(config.hasKey("needMusicAnalyzing") && config.getBoolean("needMusicAnalyzing"));

        ReadableMap data = config.getMap("data");
        // A missing grid size means a single 1x1 image. imageMax defaults to every cell but can be
        // lower for a partly filled grid.
        int rows = data.hasKey("imageRows") ? data.getInt("imageRows") : 1;
        int columns = data.hasKey("imageColumns") ? data.getInt("imageColumns") : 1;
        int imageMax = data.hasKey("imageMax") ? data.getInt("imageMax") : rows * columns;
        boolean animMirrored = data.hasKey("isAnimationMirrored") && data.getBoolean("isAnimationMirrored");

        String textureName = shaderName + "Texture";
        String gridSizeName = textureName + "Size";

        // More than one cell loads a sliced grid. Otherwise the data holds one image.
        if (rows * columns > 1) {
            setupImageGridEffect(config, videoEffect, textureName);
        } else {
            setupBase64ImageEffect(config, videoEffect, textureName);
        }

        // When a key is absent, these defaults apply: no offset, full size, first frame, zero
        // speed.
        ValueGetter<PointF> offset = pointSource(data, "offset", new PointF(0, 0));
        ValueGetter<PointF> scale = pointSource(data, "size", new PointF(1, 1));
        ValueGetter<Integer> frameIndex = intSource(data, "spriteIndex", 0);
        ValueGetter<Float> animationDuration = floatSource(data, "spriteIndexSpeed", 0.f);

        addProgramPass(videoEffect, "simple.vsh", "simpleTexture.fsh", null,
                new BoundEffectUpdater(textureName, gridSizeName, offset, videoEffect, scale, frameIndex, animationDuration,
                        animMirrored, imageMax, rows, columns));
        return videoEffect;
    }

    private static VideoEffect createSpriteMiniEffect(String type, String shaderName, String spriteName) {
        ShaderVideoEffect effect = new ShaderVideoEffect(type, shaderName, 1);
        effect.setName("sprites/" + spriteName + "_mini");

        String textureName = spriteName + "Texture";
        String gridSizeName = textureName + "Size";
        addSharedTexture(effect, textureName, spriteName);

        addProgramPass(effect, "simple.vsh", "simpleTexture.fsh", null, (e, program, inputs, outputs) -> {
            int sTexture = GLES20.glGetUniformLocation(program, "sTexture");
            // Unboxing throws if the shared texture is not yet in outputs.
            int textureId = (Integer) outputs.get(textureName);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(sTexture, 2);

            PointF videoSize = (PointF) inputs.get("srcSize");
            PointF textureSize = (PointF) outputs.get(gridSizeName);
            // Texture aspect divided by video aspect. Example: a 200x100 grid in a 1080x1920 video
            // gives 2 * 1920 / 1080, about 3.56.
            float ratio = textureSize.x / textureSize.y * videoSize.y / videoSize.x;

            // This scales the shared mvpMatrixTemp in place. A z factor of 0 flattens depth.
            Matrix.scaleM((float[]) inputs.get("mvpMatrixTemp"), 0, ratio, 1, 0);
            float[] identity = (float[]) inputs.get("stMatrixTemp");
            Matrix.setIdentityM(identity, 0);
            // This resets the texture matrix and flips V, so the sprite is sampled upright.
            Matrix.scaleM(identity, 0, 1, -1, 0);
        });
        return effect;
    }

    private static ShaderVideoEffect createGenericEffect(String type, String shaderName, int layer, ReadableMap config) {
        ShaderVideoEffect effect = new ShaderVideoEffect(type, shaderName, layer);
        effect.setFilter(config.hasKey("isFilter") && config.getBoolean("isFilter"));
        effect.setSimpleFaceTracking(config.hasKey("needSimpleFaceTracking") && config.getBoolean("needSimpleFaceTracking"));
        effect.setFaceTracking(config.hasKey("needFaceTracking") && config.getBoolean("needFaceTracking"));
        effect.setMusicAnalyzing(config.hasKey("needMusicAnalyzing") && config.getBoolean("needMusicAnalyzing"));

        final HashMap<String, String> textureParams = new HashMap<>();
        ReadableMap data = config.getMap("data");
        // Missing images, shader, expressions or uniforms sections are treated as empty, so a bare
        // config still draws with the default shaders.
        ReadableArray images = data.hasKey("images") ? data.getArray("images") : Arguments.createArray();
        for (int i = 0; i < images.size(); i++) {
            ReadableMap image = images.getMap(i);
            int rows = image.hasKey("rows") ? image.getInt("rows") : 1;
            int columns = image.hasKey("columns") ? image.getInt("columns") : 1;
            int imageMax = image.hasKey("max") ? image.getInt("max") : rows * columns;
            String imageBase64 = image.hasKey("base64") ? image.getString("base64") : null;
            String imagePath = image.hasKey("asset") ? image.getString("asset") : null;

            // The name key is required. Two images with the same name share one texture key, and
            // the later one replaces the earlier in textureParams.
            String textureName = image.getString("name") + "Texture";
            textureParams.put(image.getString("name"), textureName);

            // base64 takes precedence over asset when both are given.
            if (imageBase64 != null) {
                if ( rows * columns <= 1) {
                    // Decoding is deferred to the supplier, so the string stays captured until the
                    // texture is built.
                    addSharedBitmapTexture(effect, textureName, () -> {
                        byte[] data2 = Base64.decode(imageBase64, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(data2, 0, data2.length);
                    });
                } else {
                    addBitmapTextureGrid(effect, textureName, () -> {
                        byte[] data2 = Base64.decode(imageBase64, Base64.DEFAULT);
                        return BitmapFactory.decodeByteArray(data2, 0, data2.length);
                    }, rows, columns);
                }
            } else {
                if (rows * columns <= 1) {
                    addSharedTexture(effect, textureName, imagePath);
                } else {
                    addAssetTextureGrid(effect, textureName, imagePath, rows, columns);
                }
            }
        }

        ReadableMap shader = data.hasKey("shader") ? data.getMap("shader") : Arguments.createMap();
        // The "A" keys win over the plain keys, which win over the built-in defaults.
        final String vsh = shader.hasKey("vshA") ? shader.getString("vshA") :
                shader.hasKey("vsh") ? shader.getString("vsh") :
                        "simple.vsh";
        final String fsh = shader.hasKey("fshA") ? shader.getString("fshA") :
                shader.hasKey("fsh") ? shader.getString("fsh") :
                        "simple.fsh";

        // Check if have custom shader
        final String vertexCode = shader.hasKey("vshSourceA") ? shader.getString("vshSourceA") :
                shader.hasKey("vshSource") ? shader.getString("vshSource") :
                        readShaderSource(vsh);
        final String fragmentCode = shader.hasKey("fshSourceA") ? shader.getString("fshSourceA") :
                shader.hasKey("fshSource") ? shader.getString("fshSource") :
                        readShaderSource(fsh);

        Calculator calculator = new Calculator();

        ArrayList<HashMap<String, Object>> calculatedUniforms = new ArrayList<>();
        ReadableArray expressions = data.hasKey("expressions") ? data.getArray("expressions") : Arguments.createArray();
        // Each expression key gets its own single-entry map, so evaluation follows array order and
        // then each map's key order. Results are written into the uniform context under the key
        // name.
        for (int i = 0; i < expressions.size(); i++) {
            ReadableMap expression = expressions.getMap(i);
            ReadableMapKeySetIterator iterator = expression.keySetIterator();
            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                HashMap<String, Object> calculatedUniform = new HashMap<>();
                // parse yields either one Expression or an ArrayList of them. The render loop
                // handles both shapes.
                calculatedUniform.put(key, calculator.parse(expression.getString(key)));
                calculatedUniforms.add(calculatedUniform);
            }
        }

        ReadableMap uniforms = data.hasKey("uniforms") ? data.getMap("uniforms") : Arguments.createMap();
        final Set<String> floatParams = uniforms.toHashMap().keySet();
        collectParams(calculator, calculatedUniforms, uniforms, floatParams);

        final HashSet<String> intParams = new HashSet<>();
        ReadableMap uniformsInt = data.hasKey("uniformsInt") ? data.getMap("uniformsInt") : Arguments.createMap();
        intParams.addAll(uniformsInt.toHashMap().keySet());
        collectParams(calculator, calculatedUniforms, uniformsInt, intParams);

        // sTexture is always uploaded as an int. buildUniformMap gives it 1 unless inputs or
        // outputs override it.
        intParams.add("sTexture");

        effect.addRenderCallback((e, inputs, outputs) -> {
            // The program is compiled on every frame and deleted after the draw, so nothing is
            // held between frames.
            ShaderProgram program = effect.createProgram(vertexCode, fragmentCode);
            if (program != null) {
                float[] originalMvpMatrix = (float[]) inputs.get("mvpMatrix");
                float[] originalStMatrix = (float[]) inputs.get("stMatrix");
                // The incoming matrices are copied into the effect's own buffers, so the later
                // flips never touch the caller's arrays. A missing input matrix leaves identity.
                float[] mvpMatrix = effect.identityMvpMatrix();
                float[] stMatrix = effect.identityTextureMatrix();
                if (originalMvpMatrix != null) {
                    System.arraycopy(originalMvpMatrix, 0, mvpMatrix, 0, originalMvpMatrix.length);
                }
                if (originalStMatrix != null) {
                    System.arraycopy(originalStMatrix, 0, stMatrix, 0, originalStMatrix.length);
                }
                inputs.put("mvpMatrixTemp", mvpMatrix);
                inputs.put("stMatrixTemp", stMatrix);

                GLES20.glUseProgram(program.program);

                HashMap<String, Object> context = buildUniformMap(inputs, outputs);
                // each image gets its own texture unit, starting at unit 2
                int textureOffset = 2;
                // Units are handed out in HashMap iteration order, so a shader must read each
                // image's unit from the uniform named after the image, not assume a fixed unit.
                // Each image takes one unit from 2 upward.
                for (Map.Entry<String, String> ee : textureParams.entrySet()) {
                    String name = ee.getKey();
                    // Unboxing throws if the texture under this name is absent from outputs.
                    int textureId = (Integer) outputs.get(ee.getValue());
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureOffset);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    context.put(name, textureOffset);
                    textureOffset++;
                }

                EvalContext evalContext = new EvalContext(context);
                for (HashMap<String, Object> v : calculatedUniforms) {
                    for (Map.Entry<String, Object> vv : v.entrySet()) {
                        String name = vv.getKey();
                        Object val = vv.getValue();
                        if (val instanceof ArrayList) {
                            ArrayList<Double> list = new ArrayList<>();
                            for (Expression expression : (ArrayList<Expression>) val) {
                                expression.bind(evalContext);
                                list.add(expression.getValue());
                            }
                            // A list named "vertices" replaces the drawn geometry instead of
                            // becoming a uniform.
                            if (TextUtils.equals(name, "vertices")) {
                                e.setVerticesFromList(list);
                            } else {
                                context.put(name, list);
                            }
                        } else {
                            Expression expression = (Expression) val;
                            expression.bind(evalContext);
                            context.put(name, expression.getValue());
                        }
                    }
                }

                // Only names in intParams reach the shader, so an image's texture-unit entry is
                // uploaded only if its name is listed. A list of 0 or more than 4 values uploads
                // nothing, and list elements must be Double or the cast throws.
                for (String s : intParams) {
                    int loc = GLES20.glGetUniformLocation(program.program, s);
                    Object val = context.get(s);
                    if (val instanceof ArrayList) {
                        ArrayList list = (ArrayList) val;
                        switch (list.size()) {
                            case 1:
                                GLES20.glUniform1i(loc, ((Double) list.get(0)).intValue());
                                break;
                            case 2:
                                GLES20.glUniform2i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue());
                                break;
                            case 3:
                                GLES20.glUniform3i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue(), ((Double) list.get(2)).intValue());
                                break;
                            case 4:
                                GLES20.glUniform4i(loc, ((Double) list.get(0)).intValue(), ((Double) list.get(1)).intValue(), ((Double) list.get(2)).intValue(), ((Double) list.get(3)).intValue());
                                break;
                        }
                    } else if (val instanceof Number) {
                        GLES20.glUniform1i(loc, ((Number) val).intValue());
                    }
                }

                for (String s : floatParams) {
                    int loc = GLES20.glGetUniformLocation(program.program, s);
                    Object val = context.get(s);
                    if (val instanceof ArrayList) {
                        ArrayList list = (ArrayList) val;
                        switch (list.size()) {
                            case 1:
                                GLES20.glUniform1f(loc, ((Double) list.get(0)).floatValue());
                                break;
                            case 2:
                                GLES20.glUniform2f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue());
                                break;
                            case 3:
                                GLES20.glUniform3f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue(), ((Double) list.get(2)).floatValue());
                                break;
                            case 4:
                                GLES20.glUniform4f(loc, ((Double) list.get(0)).floatValue(), ((Double) list.get(1)).floatValue(), ((Double) list.get(2)).floatValue(), ((Double) list.get(3)).floatValue());
                                break;
                        }
                    } else if (val instanceof Number) {
                        GLES20.glUniform1f(loc, ((Number) val).floatValue());
                    }
                }

                int muMVPMatrixHandle = GLES20.glGetUniformLocation(program.program, "uMVPMatrix");
                int muSTMatrixHandle = GLES20.glGetUniformLocation(program.program, "uSTMatrix");

                // This flips Y in clip space before upload.
                Matrix.scaleM(mvpMatrix, 0, 1, -1, 1);
                // Only the default value 1 flips the texture vertically (translate by 1, then
                // scale V by -1, so v maps to 1 - v). Any other value resets stMatrix to identity.
                // sTexture must stay a Number here, or the cast fails.
                if (((Number) context.get("sTexture")).intValue() == 1) {
                    Matrix.translateM(stMatrix, 0, 0, 1, 0);
                    Matrix.scaleM(stMatrix, 0, 1, -1, 1);
                } else {
                    Matrix.setIdentityM(stMatrix, 0);
                }

                GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix, 0);
                GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, stMatrix, 0);

                int maPositionHandle = GLES20.glGetAttribLocation(program.program, "aPosition");
                int maTextureHandle = GLES20.glGetAttribLocation(program.program, "aTextureCoord");
                e.enableVertexAttribs(maPositionHandle, maTextureHandle);

                int maColorHandle = -1;
                int maColor2Handle = -1;
                // aColor2 is looked up only when colour is enabled. Otherwise -1 is passed for it.
                if (e.isColorActive()) {
                    maColorHandle = GLES20.glGetAttribLocation(program.program, "aColor");
                    if (e.isColorEnabled()) {
                        maColor2Handle = GLES20.glGetAttribLocation(program.program, "aColor2");
                    }
                    e.enableColorAttribs(maColorHandle, maColor2Handle);
                }
                e.drawQuad();

                e.disableVertexAttribs(maPositionHandle, maTextureHandle);
                // Colour attributes are disabled under the same condition that enabled them.
                if (e.isColorActive()) {
                    e.disableColorAttribs(maColorHandle, maColor2Handle);
                }

                GLES20.glUseProgram(0);
                e.deleteProgram(program);
            }
        });
        return effect;
    }

    /**
     * Defaults go in first so inputs and outputs can override them. PointF expands to keyX/keyY
     * and RectF to keyX/keyY/keyW/keyH. Values of any other type never reach expressions or
     * uniforms.
     */
    private static HashMap<String, Object> buildUniformMap(Map<String, Object> inputs, Map<String, Object> outputs) {
        HashMap<String, Object> context = new HashMap<>();
        context.put("camera", 1);
        context.put("sTexture", 1);

        for (Map.Entry<String, Object> e : inputs.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val instanceof Number) {
                // time values are passed to the shader divided by 1000
                if (TextUtils.equals(key, "time") || TextUtils.equals(key, "fragmentStartTime") || TextUtils.equals(key, "playerTime") || TextUtils.equals(key, "previousRealTime") || TextUtils.equals(key, "realTime")) {
                    // The value is truncated to whole units by longValue() before dividing, e.g.
                    // 1500 becomes 1.5 and 1500.9 also becomes 1.5.
                    context.put(key, ((Number) val).longValue() / 1000.0);
                } else {
                    context.put(key, val);
                }
            } else if (val instanceof PointF) {
                context.put(key + "X", ((PointF) val).x);
                context.put(key + "Y", ((PointF) val).y);
            } else if (val instanceof RectF) {
                context.put(key + "X", ((RectF) val).left);
                context.put(key + "Y", ((RectF) val).top);
                context.put(key + "W", ((RectF) val).width());
                context.put(key + "H", ((RectF) val).height());
            }
        }

        // Outputs are copied after inputs, so an output with the same key replaces the input's
        // value.
        for (Map.Entry<String, Object> e : outputs.entrySet()) {
            String key = e.getKey();
            Object val = e.getValue();
            if (val instanceof Number) {
                context.put(key, val);
            } else if (val instanceof PointF) {
                context.put(key + "X", ((PointF) val).x);
                context.put(key + "Y", ((PointF) val).y);
            } else if (val instanceof RectF) {
                context.put(key + "X", ((RectF) val).left);
                context.put(key + "Y", ((RectF) val).top);
                context.put(key + "W", ((RectF) val).width());
                context.put(key + "H", ((RectF) val).height());
            }
        }

        return context;
    }
}
