/*
 * Stand-in for the io.fotoapparat camera library, which no registry serves: the camera preview
 * view. There is no camera here, so it is a plain black FrameLayout a layout can hold.
 */
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }
}
