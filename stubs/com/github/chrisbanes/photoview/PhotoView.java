/*
 * Stub, not part of the app's own code: layouts and MiniGame name the zoomable image view
 * com.github.chrisbanes.photoview.PhotoView, a name the registry does not serve. It hands on to
 * uk.co.senab.photoview.PhotoView from com.github.chrisbanes.photoview:library:1.2.4 (a dependency
 * in the pom), which has everything MiniGame calls (setImageResource).
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Unlike the library's PhotoView, this stub has no three-argument constructor taking a default
 * style.
 */
public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }
}
