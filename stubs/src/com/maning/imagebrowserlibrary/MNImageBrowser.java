// Stand-in for MNImageBrowser (com.maning.imagebrowserlibrary): opens MNImageBrowserActivity on a
// list of image urls.
package com.maning.imagebrowserlibrary;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MNImageBrowser {
    static ImageEngine imageEngine;
    private final Context context;
    private ArrayList<String> images = new ArrayList<>();
    private int position;
    private boolean fullScreen;

    private MNImageBrowser(Context context) { this.context = context; }

    public static MNImageBrowser with(Context context) { return new MNImageBrowser(context); }

    public MNImageBrowser setCurrentPosition(int position) { this.position = position; return this; }

    public MNImageBrowser setImageEngine(ImageEngine engine) { imageEngine = engine; return this; }

    public MNImageBrowser setImageList(ArrayList<String> images) { this.images = images; return this; }

    public MNImageBrowser setFullScreenMode(boolean fullScreen) { this.fullScreen = fullScreen; return this; }

    /**
     * The library's show is passed the clicked view to open from, while this stub's show takes no
     * view.
     */
    public void show() {
        if (images == null || images.isEmpty()) return;
        Intent intent = new Intent(context, MNImageBrowserActivity.class)
                .putStringArrayListExtra(MNImageBrowserActivity.EXTRA_IMAGES, images)
                .putExtra(MNImageBrowserActivity.EXTRA_POSITION, position)
                .putExtra(MNImageBrowserActivity.EXTRA_FULL_SCREEN, fullScreen);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
