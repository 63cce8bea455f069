/*
 * Draws a horizontal band over the middle third of the box, moved up or down by accumulated
 * vertical drags; rotation, scale and horizontal drags are ignored.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Point;

public class HBand extends AbstractTemplate {


    float difY = 0;

    @Override
    public void invoke() {
        // For example, a height of 300 with difY 20 gives a band from y 120 to y 220.
        path.moveTo(0,height/3f+difY);
        path.lineTo(width, height/3f+difY);
        path.lineTo(width, height-height/3f+difY);
        path.lineTo(0, height-height/3f+difY);
        path.lineTo(0,height/3f+difY);
    }

    @Override
    public void setAngle(final float angle) {}

    @Override
    public void setScale(final float mScaleFactor) {}

    @Override
    public void setPosition(final float x, final float y) {
        difY+=y;
    }

    @Override
    public Point getPosicion() {
        Point po = super.getPosicion();
        return new Point(po.x, (int)difY);
    }

}
