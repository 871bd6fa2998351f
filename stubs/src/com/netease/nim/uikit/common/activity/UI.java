// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Base activity of the kit screens. */
public class UI extends AppCompatActivity {
}
