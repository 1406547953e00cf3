/*
 * Stand-in for the com.pixplicity.sharp SVG library, which no registry serves: it hands on to
 * com.caverock:androidsvg. Sharp.loadResource(res, id).into(view) parses the raw SVG resource and
 * shows it as a PictureDrawable (the image of an ImageView, else the view's background).
 */
package com.pixplicity.sharp;

import android.content.res.Resources;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class Sharp {

    private static final String TAG = "Sharp";

    private final Resources resources;
    private final int rawResId;

    private Sharp(Resources resources, int rawResId) {
        this.resources = resources;
        this.rawResId = rawResId;
    }

    public static Sharp loadResource(Resources resources, int rawResId) {
        return new Sharp(resources, rawResId);
    }

    public void into(View view) {
        try {
            SVG svg = SVG.getFromResource(resources, rawResId);
            PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
            // Pictures are not drawn by hardware-accelerated canvases on older Android versions.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
            } else {
                view.setBackground(drawable);
            }
        } catch (SVGParseException e) {
            Log.e(TAG, "Cannot parse SVG resource " + rawResId, e);
        }
    }
}
