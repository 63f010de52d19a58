/*
 * Dash effect that also carries its stroke-type name, which ShapeBase.setPaint reads back from a
 * Paint.
 */
package com.bellalia.wb.shapes;

import android.graphics.DashPathEffect;

public class DashPathEffectWithType extends DashPathEffect {

    public String type;

    public DashPathEffectWithType(float[] intervals, float phase, String type) {
        super(intervals, phase);
        this.type = type;
    }

}
