/*
 * Gives the option pickers and the time pickers from the pickerview library the same look:
 * localized cancel and confirm labels, one blue for both buttons, a dark title on a white bar,
 * fixed text sizes and wide line spacing. Both overloads apply identical settings, so a style
 * change has to be made in both to keep the pickers matching.
 */
package io.dcloud.component.common.utils

import android.content.Context
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import io.dcloud.component.R

object CommonUtil {
    /**
     * Returns the same builder chain, so the caller can keep configuring it and then build. Colors
     * are read with the theme-less getColor(int).
     */
    fun setPicketStyle(context: Context, builder: OptionsPickerBuilder): OptionsPickerBuilder {
        return builder.setCancelText(context.getString(R.string.cancel))
            .setSubmitText(context.getString(R.string.confirm))
            .setSubmitColor(context.resources.getColor(R.color.color_336FEB))
            .setCancelColor(context.resources.getColor(R.color.color_336FEB))
            .setTitleColor(context.resources.getColor(R.color.color_333333))
            .setTitleBgColor(context.resources.getColor(R.color.color_white))
            .setSubCalSize(14)
            .setTitleSize(16)
            .setLineSpacingMultiplier(2.2f)
    }

    /**
     * Keep this overload in step with the options version above; the settings are the same line
     * for line.
     */
    fun setPicketStyle(context: Context, builder: TimePickerBuilder): TimePickerBuilder {
        return builder.setCancelText(context.getString(R.string.cancel))
            .setSubmitText(context.getString(R.string.confirm))
            .setSubmitColor(context.resources.getColor(R.color.color_336FEB))
            .setCancelColor(context.resources.getColor(R.color.color_336FEB))
            .setTitleColor(context.resources.getColor(R.color.color_333333))
            .setTitleBgColor(context.resources.getColor(R.color.color_white))
            .setSubCalSize(14)
            .setTitleSize(16)
            .setLineSpacingMultiplier(2.2f)
    }
}
