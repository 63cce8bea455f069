/*
 * Draws a triangle with its apex at the bottom centre and its base along the top edge; horizontal
 * drags narrow that base from both ends.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Point;

public class Triangle extends AbstractTemplate {

    private float difx = 0;

    @Override
    protected void invoke() {
        float displace = 0;

        path.moveTo(displace, displace);
        path.lineTo(width - difx, displace);
        path.lineTo(width / 2f, height);
        path.lineTo(difx + displace, displace);
        path.lineTo(0, displace);
    }

    @Override
    public void setPosition(final float x, final float y) {
        // For example, a width of 200 with difx 30 puts the top corners at x 30 and x 170.
        difx += x;
    }

    @Override
    public Point getPosicion() {
        Point po = super.getPosicion();
        return new Point((int) difx, po.y);
    }
}
