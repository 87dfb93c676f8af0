/*
 * Declares a class built from an Android Context and AttributeSet, with a protected onMeasure
 * taking two measure specs.
 */
package es.valvonex.paciente.video;

import android.content.Context;
import android.util.AttributeSet;

public class VideoPanelRect {


    public VideoPanelRect(Context context, AttributeSet attrs) {

    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    }
}
