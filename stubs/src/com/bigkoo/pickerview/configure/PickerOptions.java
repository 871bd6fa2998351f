// Stand-in for Android-PickerView (com.bigkoo.pickerview): the look shared by the pickers, set
// through the builders (colours are ARGB, sizes sp).
package com.bigkoo.pickerview.configure;

import android.content.Context;

import java.util.Calendar;

public class PickerOptions {
    public final Context context;
    public String cancelText = "Cancel", submitText = "OK";
    public int submitColor = 0xFF057DFF, cancelColor = 0xFF057DFF, titleColor = 0xFF000000;
    public int titleBgColor = 0xFFF5F5F5, bgColor = 0xFFFFFFFF, dividerColor = 0xFFD5D5D5;
    public int textColorCenter = 0xFF2A2A2A, textColorOut = 0xFFA8A8A8;
    public int subCalSize = 17, titleSize = 18;
    public float lineSpacingMultiplier = 1.6f;
    public Calendar startDate, endDate;

    public PickerOptions(Context context) { this.context = context; }
}
