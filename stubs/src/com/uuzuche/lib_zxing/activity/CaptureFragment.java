// Stand-in for lib_zxing (com.uuzuche.lib_zxing): the scanner screen's fragment. It shows the layout
// given by CodeUtils.setFragmentArgs but opens no camera: codes are read from images handed to it.
package com.uuzuche.lib_zxing.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {
    private static Runnable onLoad;
    private CodeUtils.AnalyzeCallback analyzeCallback;

    /** Runs once, when the next scanner view has been created. */
    public static void onLoad(Runnable callback) { onLoad = callback; }

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback callback) { analyzeCallback = callback; }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state) {
        Bundle args = getArguments();
        int layout = args != null ? args.getInt(CodeUtils.LAYOUT_ID, -1) : -1;
        return layout != -1 ? inflater.inflate(layout, container, false) : new FrameLayout(inflater.getContext());
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);
        view.post(() -> {
            Runnable r = onLoad;
            onLoad = null;
            if (r != null) r.run();
        });
    }

    /** Reads the code in the image file at path and reports it to the analyze callback. */
    public void handleDecode2Album(String path) {
        CodeUtils.analyzeBitmap(path, analyzeCallback);
    }
}
