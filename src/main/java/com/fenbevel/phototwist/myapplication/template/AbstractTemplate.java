package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Subclasses draw in the untransformed width-by-height box; this class adds scale, rotation and
 * offset on top.
 */
public abstract class AbstractTemplate {

    protected int width, height;

    private float x, y, angle;
    private float scale;
    protected final Matrix transformation;

    protected Path path;

    public AbstractTemplate() {
        path = new Path();
        transformation = new Matrix();
        scale = 1;
    }

    public AbstractTemplate(int width, int height) {
        this.width = width;
        this.height = height;
        path = new Path();
        transformation = new Matrix();
        scale = 1;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Path trace . Is called to draw the path, in this method you manage the position offset
     */
    protected abstract void invoke();

    /**
     * Actually  builds the traceand apply the transformation with position offsets according to
     * the size and the scale factor.
     */
    public Path apply() {
        path.reset();
        // The path is reset and rebuilt on every call, so subclasses add segments to an empty path
        // and use the current width and height.
        invoke();  //Making actually the path shape
        transformation.reset();
        // Integer division: an odd width or height of 5 gives a pivot offset of 2, not 2.5. The
        // same truncated value is added back below, so scale and rotate are taken about that
        // point.
        transformation.postTranslate(-width / 2, -height / 2);  //Inverse translation needed to
        transformation.postScale(scale, scale);  //the scaling
        transformation.postRotate(angle);  //the rotation
        transformation.postTranslate(width / 2, height / 2);  //then translate it to the position
        transformation.postTranslate(x, y);  //according to the position offset
        path.transform(transformation);  //Apply the transformation
        return path;
    }

    /**
     * The initial position by default is 0,0
     *
     * @param x
     * @param y
     */
    public void setPosition(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Set the scale factor
     *
     * @param mScaleFactor
     */
    public void setScale(float mScaleFactor) {
        scale=mScaleFactor;
    }

    public float getAngle() {
        return angle;
    }

    /**
     * Sets the rotation angle
     *
     * @param angle
     */
    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Get the position of the shape with the offsets
     *
     * @return
     */
    public Point getPosicion() {
        return new Point((int) x, (int) y);
    }
}
