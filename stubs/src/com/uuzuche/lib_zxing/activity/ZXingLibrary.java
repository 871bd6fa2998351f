// Stand-in for lib_zxing (com.uuzuche.lib_zxing): keeps the application context the scanner needs.
package com.uuzuche.lib_zxing.activity;

import android.content.Context;

public class ZXingLibrary {
    static Context appContext;

    public static void initDisplayOpinion(Context context) {
        appContext = context.getApplicationContext();
    }
}
