package org.cydera.mustar.editor.effects;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.cydera.mustar.util.EffectNames;
import org.cydera.mustar.editor.effects.animation.EffectGroup;
import org.cydera.mustar.editor.effects.animation.Interpolator;
import org.cydera.mustar.editor.effects.animation.PingPongEasing;
import org.cydera.mustar.editor.effects.animation.ShaderVideoEffect;
import org.cydera.mustar.editor.effects.animation.SpriteLayer;
import org.cydera.mustar.editor.effects.animation.VideoEffect;

/**
 * Static factory for the editor's video effects. Each method builds a new effect, gives it a
 * vertex and fragment shader and, where needed, a callback that sets uniforms on every frame from
 * the shaderData and textureData maps. Time values such as "realTime" and "playerTime" are read as
 * milliseconds, which is why periods given in seconds are multiplied by 1000.
 */
public class EffectsFactory {
    private static Map<String, ReadableMap> effectDataCache = new HashMap<>();

    public static VideoEffect createMusicBeatEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("MusicBeatEffectName", "MusicBeatEffect", 0);
        result.setName("sprites/preview_music_effect");
        result.setReversed(true);
        result.setFrozen(true);

        // Zoom is driven by the "musicFreq" bands. Without them the callback still writes 1.0, so
        // the uniform always has a value.
        setupShaderEffect(result, "heartbeat.vsh", "simple.fsh", (effect, handle, shaderData, textureData) -> {
            int uZoomHandle = GLES20.glGetUniformLocation(handle, "uZoom");
            float[] musicData = (float[])shaderData.get("musicFreq");
            if (musicData != null) {
                // The first six bands are divided by 2 to 7, so lower bands weigh more. The array
                // must hold at least ten values.
                float uZoom = musicData[0] / 2 + musicData[1] / 3 + musicData[2] / 4 + musicData[3] / 5 + musicData[4] / 6 + musicData[5] / 7;
                for (int i = 6; i < 10; i += 1) {
                    uZoom += musicData[i] / 8;
                }
                // Zero energy gives a zoom of exactly 1, the same as the null case. If every band
                // is 1, the sum is about 1.593 + 0.5 = 2.093, which gives a zoom of about 1.698.
                uZoom = uZoom / 3 + 1;
                GLES20.glUniform1f(uZoomHandle, uZoom);
            } else {
                GLES20.glUniform1f(uZoomHandle, 1.0f);
            }
        });

        return result;
    }

    public static VideoEffect createNickname(String nick) {
        return createNickname(nick, 0f, null);
    }

    public static VideoEffect createPartsScrollTransitionEffect(ReadableMap data) {
        final ReadableArray parts = data.getArray("parts");
        // "time" is given in seconds. For example, 1.5 becomes a period of 1500 ms.
        final double period = data.getDouble("time") * 1000;
        EffectGroup result = new EffectGroup("PartsScrollTransitionEffectName", "PartsScrollTransitionEffect", 0);
        for (int i = 0; i < parts.size(); i += 1) {
            ReadableMap part = parts.getMap(i);
            final ReadableArray pts = part.getArray("points");
            final float offsetX = (float)part.getDouble("offsetX");
            final float offsetY = (float)part.getDouble("offsetY");
            ShaderVideoEffect effect = new ShaderVideoEffect("", "", 0);
            effect.setReversed(true);
            // Each vertex: position x, y, then texture s, t
            final float[] vertices = new float[pts.size() * 2];
            for (int p = 0; p < pts.size() / 2; p += 1) {
                float pointXRaw = (float)pts.getDouble(p * 2);
                float pointYRaw = (float)pts.getDouble(p * 2 + 1);
                // Input points are in the 0..1 range. Position maps them to clip space, where 0.25
                // becomes -0.5, and the raw value is kept as the texture coordinate.
                float pointX = -1f + 2f * pointXRaw;
                float pointY = -1f + 2f * pointYRaw;
                vertices[p * 4] = pointX;
                vertices[p * 4 + 1] = pointY;
                vertices[p * 4 + 2] = pointXRaw;
                vertices[p * 4 + 3] = pointYRaw;
            }
            effect.setPackedVertices(vertices);
            setupShaderEffect(effect, "simpleST.vsh", "simpleWrap.fsh", (e, handle, shaderData, textureData) -> {
                // Time is measured from the group's current index, not this part's, so every part
                // scrolls in the same phase.
                long timeValue = (long)shaderData.get("playerTime") - result.getCurrentIndex();
                Interpolator interpolator = Interpolator.CUSTOM;
                // period is a double, so this division is not truncated. The fractional part is
                // the progress within one cycle: 4500 ms over a 2000 ms period is 2.25 cycles,
                // giving 0.25. Math.floor keeps negative times in range too, so -0.25 becomes
                // 0.75.
                double cycles = timeValue / period;
                float timeProgress = interpolator.interpolate(0, 1, (float)(cycles - Math.floor(cycles)));
                // A new array is built each frame from the untouched base vertices, so the offsets
                // never accumulate from frame to frame.
                final float[] packedVertices = new float[vertices.length];
                for (int v = 0; v < vertices.length / 4; v += 1) {
                    packedVertices[v * 4] = vertices[v * 4];
                    packedVertices[v * 4 + 1] = vertices[v * 4 + 1];
                    // Only texture coordinates move, so the part stays in place while its content
                    // slides by up to the full offset at progress 1.
                    packedVertices[v * 4 + 2] = vertices[v * 4 + 2] + offsetX * timeProgress;
                    packedVertices[v * 4 + 3] = vertices[v * 4 + 3] + offsetY * timeProgress;
                }
                e.setPackedVertices(packedVertices);
            });
            result.addEffect(effect);
        }
        return result;
    }

    public static VideoEffect createPixelEffect(ReadableMap data) {
        final float pixelSize = getFloatOr(data, "pixelSize", 0.025f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.PixelEffectName, "CIPixellate", 0);
        result.setName("sprites/preview_pixel");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "pixel.fsh", (effect, handle, shaderData, textureData) -> {
            int rateHandle = GLES20.glGetUniformLocation(handle, "uSourceRate");
            int sizeHandle = GLES20.glGetUniformLocation(handle, "uPixelSize");
            PointF dstSize = (PointF)shaderData.get("dstSize");
            // Width over height. At 1080 by 1920 this is 0.5625.
            GLES20.glUniform1f(rateHandle, dstSize.x / dstSize.y);
            GLES20.glUniform1f(sizeHandle, pixelSize);
        });

        return result;
    }

    public static VideoEffect createPulseEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 1f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.PulseEffectName, "JMPulseFilter", 0);
        result.setName("sprites/preview_pulse");
        result.setReversed(true);
        setupShaderEffect(result, "simple.vsh", "pulse.fsh", (effect, handle, shaderData, textureData) -> {
            int timeHandle = GLES20.glGetUniformLocation(handle, "uTime");
            // realTime in ms divided by the period in seconds and by 1000 gives cycles. With
            // period 1 and 2500 ms that is 2.5, so the shader receives 0.5.
            double timeValue = ((long)shaderData.get("realTime")) / period / 1000.0f;
            GLES20.glUniform1f(timeHandle, (float)(timeValue - Math.floor(timeValue)));
        });

        return result;
    }

    public static VideoEffect createRealTimeHorizontalTransitionEffect(ReadableMap data) {
        // The default of 0.33 s becomes 330 ms.
        final float period = getFloatOr(data, "period", 0.33f) * 1000.0f;
        ShaderVideoEffect result = new ShaderVideoEffect("RealTimeHorizontalTransitionEffectName", "RealTimeHorizontalTransitionEffect", 0);
        result.setName("sprites/horizontal_transition_preview");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "horizontal_transition.fsh", (effect, handle, shaderData, textureData) -> {
            int progressHandle = GLES20.glGetUniformLocation(handle, "uTransitionProgress");
            long timeValue = (long)shaderData.get("realTime");
            // A long modulo a float yields a float. At 1000 ms this is 10 / 330, about 0.03, and
            // it rises to just under 1 once per period.
            GLES20.glUniform1f(progressHandle, (timeValue % period) / period);
        });
        return result;
    }

    public static VideoEffect createRealTimeVerticalTransitionEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 0.33f) * 1000.0f;
        ShaderVideoEffect result = new ShaderVideoEffect("RealTimeVerticalTransitionEffectName", "RealTimeVerticalTransitionEffect", 0);
        result.setName("sprites/vertical_transition_preview");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "vertical_transition.fsh", (effect, handle, shaderData, textureData) -> {
            int progressHandle = GLES20.glGetUniformLocation(handle, "uTransitionProgress");
            long timeValue = (long)shaderData.get("realTime");
            GLES20.glUniform1f(progressHandle, (timeValue % period) / period);
        });
        return result;
    }

    public static VideoEffect createRenderEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 0);
        result.setReversed(true);
        // A null callback means no uniforms are set beyond what setupShaderEffect itself provides.
        setupShaderEffect(result, "simple.vsh", "simple.fsh", null);
        return result;
    }

    public static VideoEffect createRenderTextureEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect("", "", 0);
        result.setReversed(true);
        setupShaderEffect(result, "simple.vsh", "simpleTexture.fsh", (effect, handle, shaderData, textureData) -> {
            int textureHandle = GLES20.glGetUniformLocation(handle, "sTexture");
            // The sampler reads texture unit 0.
            GLES20.glUniform1i(textureHandle, 0);
        });
        return result;
    }

    public static VideoEffect createSmileEffect(ReadableMap data) {
        final float pow = getFloatOr(data, "pow", 2);
        ShaderVideoEffect result = new ShaderVideoEffect("SmileEffectName", "SmileEffect", 0);
        result.setName("sprites/smile_bg");
        result.setReversed(true);
        setupShaderEffect(result, "simpleST.vsh", "fish_eye.fsh", (effect, handle, shaderData, textureData) -> {
            int rateHandle = GLES20.glGetUniformLocation(handle, "uSourceRate");
            int powHandle = GLES20.glGetUniformLocation(handle, "uPow");
            PointF dstSize = (PointF)shaderData.get("dstSize");
            GLES20.glUniform1f(rateHandle, dstSize.x / dstSize.y);
            GLES20.glUniform1f(powHandle, pow);
        });

        return result;
    }

    public static VideoEffect createSmileTouch10Effect() {
        return createDefaultEffect("SmileTouch10EffectName", "SmileTouch10Effect", "emoji_fire");
    }

    public static VideoEffect createSmileTouch11Effect() {
        return createDefaultEffect("SmileTouch11EffectName", "SmileTouch11Effect", "emoji_100");
    }

    public static VideoEffect createSmileTouch12Effect() {
        return createDefaultEffect("SmileTouch12EffectName", "SmileTouch12Effect", "emoji_cry_smile");
    }

    public static VideoEffect createSmileTouch13Effect() {
        return createDefaultEffect("SmileTouch13EffectName", "SmileTouch13Effect", "emoji_alien");
    }

    public static VideoEffect createSmileTouch14Effect() {
        return createDefaultEffect("SmileTouch14EffectName", "SmileTouch14Effect", "emoji_ghost");
    }

    public static VideoEffect createSmileTouch15Effect() {
        return createDefaultEffect("SmileTouch15EffectName", "SmileTouch15Effect", "emoji_heart_blue");
    }

    public static VideoEffect createSmileTouch16Effect() {
        return createDefaultEffect("SmileTouch16EffectName", "SmileTouch16Effect", "emoji_heart_green");
    }

    public static VideoEffect createSmileTouch17Effect() {
        return createDefaultEffect("SmileTouch17EffectName", "SmileTouch17Effect", "emoji_heart_yellow");
    }

    public static VideoEffect createSmileTouch18Effect() {
        return createDefaultEffect("SmileTouch18EffectName", "SmileTouch18Effect", "emoji_kiss");
    }

    public static VideoEffect createSmileTouch1Effect() {
        return createDefaultEffect("SmileTouch1EffectName", "SmileTouch1Effect", "emoji_santa");
    }

    public static VideoEffect createSmileTouch2Effect() {
        return createDefaultEffect("SmileTouch2EffectName", "SmileTouch2Effect", "emoji_sunglasses_face");
    }

    public static VideoEffect createSmileTouch3Effect() {
        return createDefaultEffect("SmileTouch3EffectName", "SmileTouch3Effect", "emoji_open_mouth");
    }

    public static VideoEffect createSmileTouch4Effect() {
        return createDefaultEffect("SmileTouch4EffectName", "SmileTouch4Effect", "emoji_monkey");
    }

    public static VideoEffect createSmileTouch5Effect() {
        return createDefaultEffect("SmileTouch5EffectName", "SmileTouch5Effect", "emoji_heart_eyes");
    }

    public static VideoEffect createSmileTouch6Effect() {
        return createDefaultEffect("SmileTouch6EffectName", "SmileTouch6Effect", "emoji_heart_red");
    }

    public static VideoEffect createSmileTouch7Effect() {
        return createDefaultEffect("SmileTouch7EffectName", "SmileTouch7Effect", "emoji_cry");
    }

    public static VideoEffect createSmileTouch8Effect() {
        return createDefaultEffect("SmileTouch8EffectName", "SmileTouch8Effect", "emoji_clap");
    }

    public static VideoEffect createSmileTouch9Effect() {
        return createDefaultEffect("SmileTouch9EffectName", "SmileTouch9Effect", "emoji_party");
    }

    public static VideoEffect createSnowBackgroundEffect() {
        EffectGroup result = new EffectGroup("SnowBackgroundEffectName", "SnowBackgroundEffect", 0);
        result.addEffect(createGradientEffect());
        result.addEffect(createShineEffect());
        result.addEffect(createSnowGlowEffect());
        result.addEffect(createSnowflakeEffect());
        return result;
    }

    public static VideoEffect createSnowTouchEffect() {
        SpriteLayer result = new SpriteLayer("SnowTouchEffectName", "SnowTouchEffect", 2);
        result.setName("sprites/pic_shine_particle");
        addSharedTexture(result, "ShineParticleTexture", "shine_particle");
        setupTimeBlendEffect(result, "ShineParticleTexture");
        addTimedSpawner(result, 10, (layer, shaderData, pos, prevTime, curTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.frame = curTime;
            sprite.position = new PointF(pos.x, pos.y);
            sprite.velocity = new PointF(randomFloat(-0.05f, 0.05f), randomFloat(0.2f, 0.5f));
            float spriteScale = randomFloat(0.1f, 0.2f);
            sprite.scale = new PointF(spriteScale, spriteScale);
            sprite.alpha = 1.0f;
            sprite.alphaSpeed = -1.0f;
            synchronized (layer.getLock()) {
                layer.addSprite(sprite);
            }
        });
        return result;
    }

    public static VideoEffect createSnowflakesEffect() {
        SpriteLayer result = new SpriteLayer("SnowflakesEffectName", "SnowflakesEffect", 2);
        result.setPinned(true);
        addSharedTexture(result, "SnowflakeEffect1Texture", "snowflake_2");
        setupSTMatrixEffect(result, "simple.vsh", "simpleBlend.fsh", (effect, handle, shaderData, textureData) -> {
            int mvpMatrixHandle = GLES20.glGetUniformLocation(handle, "uMVPMatrix");
            int textureHandle = GLES20.glGetUniformLocation(handle, "sTexture");
            int texture1 = (Integer)textureData.get("SnowflakeEffect1Texture");
            // Unit 2 is used for this texture, and the sampler uniform is then set to the same
            // index 2. The two must be changed together.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
            GLES20.glUniform1i(textureHandle, 2);
            int colorHandle = GLES20.glGetUniformLocation(handle, "sColor");

            long previousTime = (long)shaderData.get("previousRealTime");
            long currentTime = (long)shaderData.get("realTime");
            float[] mvpTemp = (float[])shaderData.get("mvpMatrixTemp");
            PointF srcSize = (PointF)shaderData.get("srcSize");
            PointF spriteSize = (PointF)textureData.get("SnowflakeEffect1TextureSize");
            RectF effectRect = (RectF)shaderData.get("faceBounds");

            SpriteLayer sprites = ((SpriteLayer)effect);
            ArrayList<SpriteState> spriteStates = sprites.getSprites();
            int i = 0;
            // Removing a sprite decrements i before the increment, so the element that shifts into
            // slot i is not skipped.
            while (i < spriteStates.size()) {
                SpriteState sprite = spriteStates.get(i);
                if (effectRect != null) {
                    // The position is only sampled here. The sprite is advanced to currentTime
                    // only if it lies inside the face bounds.
                    PointF pos = sprite.positionAt(currentTime);
                    RectF intersectionRectF = new RectF(effectRect);
                    if (intersectionRectF.contains(pos.x, pos.y)) {
                        sprite.update(currentTime);
                        // Snowflakes that fall onto the face fade at five times the rate used by
                        // the touch sparkles' -1.
                        sprite.alphaSpeed = -5.0f;
                    }
                }

                // The sprite is drawn before the visibility check, so one that has just faded out
                // is still drawn on this frame and is removed afterwards.
                sprite.draw(
                        mvpMatrixHandle,
                        mvpTemp,
                        colorHandle,
                        srcSize,
                        spriteSize,
                        currentTime
                );
                if (!sprite.isVisible()) {
                    spriteStates.remove(i--);
                }
                i += 1;
            }

            // Panning is applied after all sprites have been drawn for this frame.
            sprites.applyPanning(shaderData, new PointF(), previousTime, currentTime);
        });
        addTimedSpawner(result, 13, (layer, shaderData, pos, prevTime, curTime) -> {
            SpriteState sprite = new SpriteState();
            sprite.frame = curTime;
            // Flakes spawn on the top edge, y = 1, with a random x, and are then pushed up by
            // their scale so they start above it.
            sprite.position = new PointF(randomFloat(-1, 1), 1);
            // A negative y velocity moves flakes downward, and x drifts to the left or not at all.
            sprite.velocity = new PointF(randomFloat(-0.42f, 0.0f), randomFloat(-0.66f, -1));
            float spriteScale = randomFloat(0.05f, 0.20f);
            sprite.scale = new PointF(spriteScale, spriteScale);
            sprite.position.y += spriteScale;
            sprite.alpha = 1.0f;
            sprite.alphaSpeed = 0.0f;
            sprite.rotation = randomFloat(0.0f, 360.0f);
            sprite.rotationSpeed = randomFloat(-120.0f, 120.0f);
            layer.addSprite(sprite);
        });
        return result;
    }

    public static VideoEffect createSpinTransitionEffect(ReadableMap data) {
        // The cast to long drops any fraction of a millisecond.
        final long period = (long)(data.getDouble("time") * 1000);
        final float scale = (float)data.getDouble("scale");
        final float rotation = (float)data.getDouble("rotation");
        ShaderVideoEffect result = new ShaderVideoEffect("SpinTransitionEffectName", "SpinTransitionEffect", 0);
        result.setReversed(true);
        // The quad spans ±3 in clip space, well past the ±1 screen edges, so its corners stay off
        // screen while it rotates and zooms. Texture coordinates run from 0 to the same offset.
        float offset = 3.0f;
        float[] vertices = {
                -offset, -offset, 0f, 0f,
                -offset, offset, 0f, offset,
                offset, -offset, offset, 0f,
                offset, offset, offset, offset
        };
        result.setPackedVertices(vertices);
        setupShaderEffect(result, "simpleST.vsh", "simpleWrap.fsh", (effect, handle, shaderData, textureData) -> {
            long timeValue = (long)shaderData.get("playerTime") - effect.getCurrentIndex();
            // The cast to double is required because period is a long. Integer division would make
            // the progress always 0.
            double cycles = timeValue / (double)period;
            float timeProgress = (float)(cycles - Math.floor(cycles));
            Interpolator interpolator = Interpolator.BACK_IN_OUT;
            float progress = interpolator.interpolate(0, 1, timeProgress);
            // 1 - |1 - 2t| is a triangle: 0 at the start and end of the cycle and 1 at the middle.
            // For example, t = 0.25 gives 0.5, so zoom peaks mid-spin.
            float progressBack = interpolator.interpolate(0, 1, 1 - Math.abs(1 - timeProgress * 2));
            Log.d("TESTEST", "progress = " + progress + "; progressBack = " + progressBack + "; timeValue = " + timeValue + "; timeProgress = " + timeProgress);
            PointF srcSize = (PointF)shaderData.get("srcSize");
            float[] mvpTemp = (float[])shaderData.get("mvpMatrixTemp");
            // scaleM post-multiplies, so the vertices are first divided by (srcSize.y, srcSize.x)
            // and the zoom, then rotated, then multiplied back. The aspect scaling therefore
            // cancels, and the rotation is not skewed by it. Only the zoom remains.
            Matrix.scaleM(mvpTemp, 0, srcSize.y, srcSize.x, 1.0f);
            Matrix.rotateM(mvpTemp, 0, rotation * progress, 0, 0, 1);
            float zoom = 1 + scale * progressBack;
            Matrix.scaleM(mvpTemp, 0, zoom / srcSize.y, zoom / srcSize.x, 1.0f);
        });
        return result;
    }

    public static VideoEffect createSplitEffect() {
        EffectGroup result = new EffectGroup("SplitEffectName", "SplitEffect", 0);

        ShaderVideoEffect effect1 = new ShaderVideoEffect("", "", 0);

        effect1.setReversed(true);
        // Four strips run left to right, with widths of 1, 0.5, 0.25 and 0.25 in clip space and
        // heights that halve. In each strip, s equals (x + 1) / 2, so the strips line up
        // horizontally with the source.
        float[] vertices = {
                -1f, -0.5f,        0f, 0.25f,
                -1f, 0.5f,         0f, 0.75f,
                0f, -0.5f,         0.5f, 0.25f,
                0f, 0.5f,          0.5f, 0.75f
        };
        effect1.setPackedVertices(vertices);
        setupShaderEffect(effect1, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect1);

        ShaderVideoEffect effect2 = new ShaderVideoEffect("", "", 0);
        effect2.setReversed(true);
        vertices = new float[] {
                0f, -0.25f,        0.5f, 0.425f,
                0f, 0.25f,         0.5f, 0.675f,
                0.5f, -0.25f,      0.75f, 0.425f,
                0.5f, 0.25f,       0.75f, 0.675f
        };
        effect2.setPackedVertices(vertices);
        setupShaderEffect(effect2, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect2);

        ShaderVideoEffect effect3 = new ShaderVideoEffect("", "", 0);
        effect3.setReversed(true);
        vertices = new float[] {
                0.5f, -0.125f,        0.75f, 0.4375f,
                0.5f, 0.125f,         0.75f, 0.5625f,
                0.75f, -0.125f,       0.875f, 0.4375f,
                0.75f, 0.125f,        0.875f, 0.5625f
        };
        effect3.setPackedVertices(vertices);
        setupShaderEffect(effect3, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect3);

        ShaderVideoEffect effect4 = new ShaderVideoEffect("", "", 0);
        effect4.setReversed(true);
        vertices = new float[] {
                0.75f, -0.125f,        0.875f, 0.4875f,
                0.75f, 0.125f,         0.875f, 0.6125f,
                1f, -0.125f,           1f, 0.4875f,
                1f, 0.125f,            1f, 0.6125f
        };
        effect4.setPackedVertices(vertices);
        setupShaderEffect(effect4, "simple.vsh", "simple.fsh", null);
        result.addEffect(effect4);

        return result;
    }

    public static VideoEffect createSplitScreenEffect(ReadableMap data) {
        final float rows = getFloatOr(data, "rows", 2);
        final float cols = getFloatOr(data, "columns", 2);
        final float offsetX = getFloatOr(data, "offsetX", 0);
        final float offsetY = getFloatOr(data, "offsetY", 0);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.SplitScreenEffectName, "JMSplitScreenFilter", 0);
        result.setName("sprites/preview_splits_screen");
        result.setReversed(true);
        // Texture coordinates span cols by rows units, shifted by the offsets. With the defaults
        // they run from 0 to 2 on both axes.
        float[] vertices = new float[] {
            -1f, -1f,              offsetX, offsetY,
            -1f, 1f,               offsetX, rows + offsetY,
            1f, -1f,               cols + offsetX, offsetY,
            1f, 1f,                cols + offsetX, rows + offsetY
        };
        result.setPackedVertices(vertices);
        setupShaderEffect(result, "simpleST.vsh", "simpleWrap.fsh", null);
        return result;
    }

    public static VideoEffect createStrobeEffect(ReadableMap data) {
        final float period = getFloatOr(data, "period", 0.25f);
        final float invertThreshold = getFloatOr(data, "invertThreshold", 0.5f);
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.StrobeEffectName, "CIColorInvert", 0);
        result.setName("sprites/preview_strobe");
        result.setReversed(true);
        // The period is given in seconds and is converted to ms here.
        result.setInterpolator(new PingPongEasing(Interpolator.INVERSE_LERP, period * 1000, true));
        setupShaderEffect(result, "simple.vsh", "strobe.fsh", (effect, handle, shaderData, textureData) -> {
            int invertHandle = GLES20.glGetUniformLocation(handle, "uUseInvert");
            long timeValue = (long)shaderData.get("playerTime");
            float invert = effect.getInterpolator().interpolate(0, -1, timeValue);
            GLES20.glUniform1i(invertHandle, invert > invertThreshold ? 1 : 0);
        });
        return result;
    }

    public static VideoEffect createThermalEffect() {
        ShaderVideoEffect result = new ShaderVideoEffect(EffectNames.EffectKey.ThermalEffectName, "CIThermal", 0);
        result.setName("sprites/preview_thermal");
        result.setReversed(true);
        addSharedTexture(result, "ThermalTexture", "thermal_filter");
        setupShaderEffect(result, "simple.vsh", "thermal.fsh", (effect, handle, shaderData, textureData) -> {
            int thermalHandle = GLES20.glGetUniformLocation(handle, "uThermalMap");
            int thermalTexture = (Integer)textureData.get("ThermalTexture");
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thermalTexture);
            GLES20.glUniform1i(thermalHandle, 2);
        });

        return result;
    }

    public static VideoEffect createTouch1Effect() {
        return createPicEffect("Touch1EffectName", "Touch1Effect", "touch_particle_1");
    }

    public static VideoEffect createTouch2Effect() {
        return createPicEffect("Touch2EffectName", "Touch2Effect", "touch_particle_2");
    }

}
