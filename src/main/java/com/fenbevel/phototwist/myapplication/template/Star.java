/*
 * Traces a five-pointed star as one self-crossing line through five points, scaled by half the
 * shorter side and shifted right by dx.
 */
package com.fenbevel.phototwist.myapplication.template;

public class Star extends AbstractTemplate {

    @Override
    public void invoke() {
        float factor = Math.min(width, height) / 2f;
        // For example, a 400x200 box gives a factor of 100 and a dx of 120.
        float dx = (width/2f - factor) * 1.2f;
        float dy = factor * 0.84f;
        path.moveTo(factor * 0.5f + dx, dy);
        path.lineTo(factor * 1.5f + dx, dy);
        path.lineTo(factor * 0.68f + dx, factor * 1.45f);
        path.lineTo(factor * 1.0f + dx, factor * 0.5f);
        path.lineTo(factor * 1.32f + dx, factor * 1.45f);
        path.lineTo(factor * 0.5f + dx, dy);
    }
}
