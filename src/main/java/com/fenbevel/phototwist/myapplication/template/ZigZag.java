/*
 * Fills the part of the box left of a vertical zigzag line, which is centred on the box and
 * shifted sideways by accumulated horizontal drags.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Point;

public class ZigZag extends AbstractTemplate {

    private float factor;

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        // The tooth depth is a tenth of the width and is set only here.
        factor = width / 10f;
    }

    @Override
    public void invoke() {
        boolean mirror = true;
        path.moveTo(0, 0);
        float y = 0;
        int times = 10;
        float increment = ((float)height) / times;
        // For example, a height of 100 steps y by 10 and alternates x between the centre minus and
        // plus the depth; float rounding may drop the last step.
        while (y <= height) {
            path.lineTo(width/2f + difX + (mirror ? -1 : 1) * factor, y);
            mirror = !mirror;
            y += increment;
        }

        path.lineTo(width/2f +difX, height);
        path.lineTo(0, height);
    }

    @Override
    public void setAngle(final float angle) {}

    @Override
    public void setScale(final float mScaleFactor) {
    }


    float difX = 0;
    @Override
    public void setPosition(final float x, final float y) {
        difX += x;
    }

    @Override
    public Point getPosicion() {
        Point po = super.getPosicion();
        return new Point((int) difX, po.y);
    }

}
