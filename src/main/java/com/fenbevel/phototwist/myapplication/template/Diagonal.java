/*
 * Fills the part of the box left of a line running from the top edge to the bottom edge; with no
 * drag, that line joins the top-right and bottom-left corners.
 */
package com.fenbevel.phototwist.myapplication.template;

import android.graphics.Point;

public class Diagonal extends AbstractTemplate {

    float difX = 0;

    @Override
    public void invoke() {
        float displace = 0;
        path.moveTo(displace, displace);
        path.lineTo(width-difX, displace);
        path.lineTo(difX + displace, height);
        path.lineTo(displace, height );
        path.lineTo(displace, displace);
    }

    @Override
    public void setAngle(final float angle) {}

    @Override
    public void setScale(final float mScaleFactor) {}

    @Override
    public void setPosition(final float x, final float y) {
        // Only x counts here; dragging right by 20 gives difX -20, which puts the top end at
        // width+20 and the bottom end at -20.
        difX-=x;
    }

    @Override
    public Point getPosicion() {
        Point po = super.getPosicion();
        return new Point((int)-difX, po.y);
    }
}
