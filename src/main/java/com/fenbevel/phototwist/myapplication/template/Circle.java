/*
 * Draws a circle centred in the box whose radius is one third of the shorter side, recomputed
 * whenever width or height is set; rotation requests are dropped.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Path;

public class Circle extends AbstractTemplate {

    private float factor;

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        // For example, a 300x600 box gives a radius of 100.
        factor = (height < width ? height : width) / 3f;
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        factor = (height < width ? height : width) / 3f;
    }

    @Override
    public void invoke() {
        path.addCircle(width/2f, height/2f, factor, Path.Direction.CW);
    }

    @Override
    public void setAngle(final float angle) {
    }

}
