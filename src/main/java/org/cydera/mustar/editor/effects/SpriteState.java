/*
 * Models one animated sprite as base values plus per-second rates, all measured from startTime in
 * milliseconds. draw evaluates the sprite at a given time, culls it against the -1..1 clip square
 * and draws a quad with a model matrix and alpha uniform. alphaAt, positionAt and frameAt evaluate
 * single properties without drawing. update folds elapsed motion back into the base values and
 * moves startTime forward, so later queries continue from that point.
 */
package org.cydera.mustar.editor.effects;

import android.graphics.PointF;
import android.opengl.Matrix;

import static android.opengl.GLES20.GL_TRIANGLE_STRIP;
import static android.opengl.GLES20.glDrawArrays;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUniformMatrix4fv;

public class SpriteState {
    public int frame = 0;
    public int columns = 1;
    public int rows = 1;
    public float duration = -1;
    public boolean looping = true;

    public PointF position;
    public float rotation;
    public PointF scale;
    public float alpha;
    public float frameRate = 0;
    public long startTime;
    public PointF velocity = new PointF(0, 0);
    public PointF scaleVelocity = new PointF(0, 0);
    public float rotationSpeed = 0;
    public float alphaSpeed = 0;
    /**
     * Set only by draw; it keeps its previous value when draw returns early because startTime lies
     * in the future.
     */
    private boolean visible;

    /**
     * Expects the caller to have bound the shader program, quad vertices and texture; mMatrixA is
     * scratch space overwritten here, and scale and rotationCenter only feed the height
     * correction.
     */
    public void draw(int mMatrixPosition, float[] mMatrixA, int mColorPosition, PointF scale, PointF rotationCenter, long time) {

        if (startTime > time) {
            return;
        }
        visible = true;
        // For example, time 4500 with startTime 3000 gives 1.5 seconds, so a velocity.x of 0.2
        // moves x by 0.3.
        float seconds = (float) ((time - startTime) / 1000d);

        float posX = position.x + velocity.x * seconds;
        float posY = position.y + velocity.y * seconds;
        float spriteRotation = rotation + rotationSpeed * seconds;
        float widthScaled = this.scale.x + scaleVelocity.x * seconds;
        // height is corrected by the aspect ratios of both given points
        float heightScaled = (this.scale.y + scaleVelocity.y * seconds) * scale.x / scale.y * rotationCenter.y / rotationCenter.x;

        float mAlpha = alpha + (alphaSpeed) * seconds;

        mAlpha = Math.max(Math.min(mAlpha, 1), 0);
        widthScaled = Math.max(widthScaled, 0);
        heightScaled = Math.max(heightScaled, 0);

        visible = visible && mAlpha > 0;
        // These tests treat the scales as half-extents around the position, so any part of the
        // sprite overlapping the -1..1 square keeps it visible.
        visible = visible && posX + widthScaled >= -1;
        visible = visible && posX - widthScaled <= 1;
        visible = visible && posY + heightScaled >= -1;
        visible = visible && posY - heightScaled <= 1;
        visible = visible && widthScaled > 0;
        visible = visible && heightScaled > 0;
        if (!visible) {
            return;
        }
        // android.opengl.Matrix post-multiplies, so a vertex is rotated (in degrees) first, then
        // scaled, then translated; the aspect correction therefore applies after rotation.
        Matrix.setIdentityM(mMatrixA, 0);
        Matrix.translateM(mMatrixA, 0, posX, posY, 0);
        Matrix.scaleM(mMatrixA, 0, widthScaled, heightScaled, 1);
        Matrix.rotateM(mMatrixA, 0, spriteRotation, 0, 0, 1);

        glUniformMatrix4fv(mMatrixPosition, 1, false, mMatrixA, 0);
        glUniform4f(mColorPosition, 1, 1, 1, mAlpha);
        // The colour is opaque white except for alpha, and four strip vertices form the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * There is no future-start check here, so a time before startTime gives negative seconds and
     * extrapolates backwards before clamping.
     */
    public float alphaAt(long time) {
        float seconds = (float) ((time - startTime) / (double) 1000);
        float mAlpha = alpha + alphaSpeed * seconds;
        mAlpha = Math.max(Math.min(mAlpha, 1), 0);
        return mAlpha;
    }

    /**
     * Uses the same formula as draw, with no culling, and returns a new PointF on each call.
     */
    public PointF positionAt(long time) {
        float seconds = (float) ((time - startTime) / (double) 1000);
        return new PointF(position.x + velocity.x * seconds, position.y + velocity.y * seconds);
    }
    /**
     * With looping, the frame wraps over columns * rows. For example, frame 0 at rate 10 after 2.5
     * s on a 4x2 grid gives 25 % 8 = 1. Without looping it stops at the last cell,
     * columns * rows - 1.
     */
    public int frameAt(long time) {
        float seconds = (float) ((time - startTime) / (double) 1000);
        int currentFrame = (int)(frame + frameRate * seconds);
        if (looping)
            return currentFrame % (columns * rows);
        return Math.min(currentFrame, columns * rows - 1);
    }

    public boolean isVisible() {
        return visible;
    }

    public void update(long time) {

        if (startTime > time) {
            return;
        }
        float seconds = (float) ((time - startTime) / (double) 1000);
        float posX = position.x + velocity.x * seconds;
        float posY = position.y + velocity.y * seconds;
        float spriteRotation = rotation + rotationSpeed * seconds;
        float widthScale = this.scale.x + scaleVelocity.x * seconds;
        // Height is stored without the aspect correction that draw applies on every call.
        float heightScale = this.scale.y + scaleVelocity.y * seconds;
        float mAlpha = alpha + (alphaSpeed) * seconds;
        // frameAt must run before startTime is reset below, or it would measure from the new start
        // and return the stored frame.
        int currentFrame = frameAt(time);

        mAlpha = Math.max(Math.min(mAlpha, 1), 0);
        widthScale = Math.max(widthScale, 0);
        heightScale = Math.max(heightScale, 0);

        // Rebasing on time keeps the queries at this instant unchanged, while later calls count
        // only the time since now.
        startTime = time;
        this.position.x = posX;
        this.position.y = posY;
        this.rotation = spriteRotation;
        this.scale.x = widthScale;
        this.scale.y = heightScale;
        this.alpha = mAlpha;
        this.frame = currentFrame;
    }
}
