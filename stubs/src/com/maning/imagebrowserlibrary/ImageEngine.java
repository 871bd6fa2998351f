// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary): loads one image of the browser into
// its view; the progress view is shown until the engine hides it.
package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(Context context, String url, ImageView imageView, View progressView);
}
