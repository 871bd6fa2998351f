/*
 * Checks that AppTheme resolves colorPrimary to the app's color, then builds a TitleBar under that
 * theme from an attribute set. It checks the child views those attributes show or hide, and the
 * title's text size. A second test checks that two format strings place their arguments.
 */
package io.dcloud.component.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elmevex.royalq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.elmevex.royalq.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's theme, its styled attributes and formatted texts, as the title bar reads them. */
@RunWith(AppTestRunner.class)
public class TitleBarThemeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void titleBarTakesItsAttributesUnderTheAppTheme() {
        // Wrapping the application in AppTheme gives the bar's styled attributes the theme's
        // values.
        Context themed = new ContextThemeWrapper(app, R.style.AppTheme);
        TypedValue primary = new TypedValue();
        // With resolveRefs true, references are followed, so data holds the final color int and
        // can be compared with the color resource.
        assertTrue(themed.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true));
        assertEquals(app.getResources().getColor(R.color.color_336FEB), primary.data);

        // Only title, right text and a hidden bottom line are given; the left text and right icon
        // are not set.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Bills")
                .addAttribute(R.attr.rightText, "Save")
                .addAttribute(R.attr.bottomLineVisibility, "gone")
                .build();
        TitleBar bar = new TitleBar(themed, attrs);
        assertEquals("Bills", bar.getTitle());
        TextView right = bar.findViewById(R.id.tv_right);
        // A right text shows tv_right with that text, while iv_right stays hidden. tv_left is
        // hidden with no left text given.
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Save", right.getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.iv_right).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.tv_left).getVisibility());
        assertEquals(View.GONE, bar.findViewById(R.id.bottom_line).getVisibility());
        TextView title = bar.findViewById(R.id.tv_title);
        // Expects 16 scaled by display density within one pixel, for example 32 px at density 2.
        assertEquals(16 * app.getResources().getDisplayMetrics().density, title.getTextSize(), 1f);
    }

    @Test
    public void formattedTextsTakeTheirArgumentsInOrder() {
        String text = app.getString(R.string.coin_in_tips2, 12, 20);
        // 12 must appear before 20, so this format string keeps its arguments in order.
        assertTrue(text, text.indexOf("12") >= 0 && text.indexOf("12") < text.indexOf("20"));
        assertTrue(app.getString(R.string.bind_exchange, "Kraken").contains("Kraken"));
    }
}
