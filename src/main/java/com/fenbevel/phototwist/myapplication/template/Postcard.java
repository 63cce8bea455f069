/*
 * Outlines the top-left quarter of the box, a rectangle half its width and half its height.
 */
package com.fenbevel.phototwist.myapplication.template;

public class Postcard extends AbstractTemplate {

    @Override
    public void invoke() {
        path.moveTo(0,0);
        path.lineTo(width/2f, 0);
        path.lineTo(width/2f, height/2f);
        path.lineTo(0, height/2f);
        path.lineTo(0, 0);
    }
}
