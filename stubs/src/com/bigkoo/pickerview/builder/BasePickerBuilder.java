// Stand-in for Android-PickerView (com.bigkoo.pickerview): the style setters both builders share.
package com.bigkoo.pickerview.builder;

import com.bigkoo.pickerview.configure.PickerOptions;

@SuppressWarnings("unchecked")
public abstract class BasePickerBuilder<B extends BasePickerBuilder<B>> {
    protected final PickerOptions options;

    protected BasePickerBuilder(PickerOptions options) { this.options = options; }

    public B setCancelText(String text) { options.cancelText = text; return (B) this; }

    public B setSubmitText(String text) { options.submitText = text; return (B) this; }

    public B setSubmitColor(int color) { options.submitColor = color; return (B) this; }

    public B setCancelColor(int color) { options.cancelColor = color; return (B) this; }

    public B setTitleColor(int color) { options.titleColor = color; return (B) this; }

    public B setTitleBgColor(int color) { options.titleBgColor = color; return (B) this; }

    public B setBgColor(int color) { options.bgColor = color; return (B) this; }

    public B setDividerColor(int color) { options.dividerColor = color; return (B) this; }

    public B setTextColorCenter(int color) { options.textColorCenter = color; return (B) this; }

    public B setTextColorOut(int color) { options.textColorOut = color; return (B) this; }

    /** Text size (sp) of the cancel and submit buttons. */
    public B setSubCalSize(int sp) { options.subCalSize = sp; return (B) this; }

    public B setTitleSize(int sp) { options.titleSize = sp; return (B) this; }

    public B setLineSpacingMultiplier(float multiplier) { options.lineSpacingMultiplier = multiplier; return (B) this; }
}
