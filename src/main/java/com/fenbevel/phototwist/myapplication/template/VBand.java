/*
 * Draws a vertical band over the middle third of the box, moved sideways by accumulated horizontal
 * drags; rotation, scale and vertical drags are ignored.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Point;

public class VBand extends AbstractTemplate {

    private float difX = 0;

    @Override
    public void invoke() {
        // For example, a width of 300 with difX 20 gives a band from x 120 to x 220.
        path.moveTo(width/3f+difX,0);
        path.lineTo(width/3f+difX, height);
        path.lineTo(width-((float)width)/3+difX, height);
        path.lineTo(width-((float)width)/3+difX, 0);
        path.lineTo(width / 3f+difX, 0);
    }

    @Override
    public void setAngle(final float ang) {

    }

    @Override
    public void setScale(final float mScaleFactor) {
    }


    @Override
    public void setPosition(final float x, final float y) {
        difX += x;
    }

    @Override
    public Point getPosicion() {
        Point po = super.getPosicion();
        // The y stays 0, because the base position is never moved.
        return new Point((int) difX, po.y);
    }
}
