// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.common.fragment;

import androidx.fragment.app.Fragment;

/** Base fragment of the kit screens. */
public class TFragment extends Fragment {
}
