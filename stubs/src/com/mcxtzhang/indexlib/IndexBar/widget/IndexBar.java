// Stand-in for SuspensionIndexBar (com.mcxtzhang.indexlib): a vertical strip of index letters; it
// tags and sorts the source list by pinyin, and touching a letter scrolls the list to its group.
package com.mcxtzhang.indexlib.IndexBar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IndexBar extends View {
    private static final String FULL_INDEX = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
    private static Object transliterator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> indexes = new ArrayList<>();
    private List<? extends BaseIndexPinyinBean> sourceDatas = new ArrayList<>();
    private boolean needRealIndex;
    private TextView pressedShowTextView;
    private LinearLayoutManager layoutManager;

    public IndexBar(Context context) { this(context, null); }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setColor(0xFF666666);
        paint.setTextAlign(Paint.Align.CENTER);
        computeIndexes();
    }

    /** Shows the touched letter while a finger is on the bar. */
    public IndexBar setmPressedShowTextView(TextView view) { pressedShowTextView = view; return this; }

    /** true: only letters that have items; false: A-Z and #. */
    public IndexBar setNeedRealIndex(boolean needRealIndex) {
        this.needRealIndex = needRealIndex;
        computeIndexes();
        return this;
    }

    public IndexBar setmLayoutManager(LinearLayoutManager layoutManager) { this.layoutManager = layoutManager; return this; }

    /** Tags each item, then sorts the list in place: A-Z by pinyin, # last. */
    public IndexBar setmSourceDatas(List<? extends BaseIndexPinyinBean> datas) {
        sourceDatas = datas;
        for (BaseIndexPinyinBean bean : datas) {
            String pinyin = toPinyin(bean.getTarget() == null ? "" : bean.getTarget()).toUpperCase(Locale.ROOT);
            bean.setBaseIndexPinyin(pinyin);
            char first = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
            bean.setBaseIndexTag(first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#");
        }
        Collections.sort(datas, (a, b) -> {
            boolean aHash = a.getBaseIndexTag().equals("#"), bHash = b.getBaseIndexTag().equals("#");
            return aHash != bHash ? (aHash ? 1 : -1) : a.getBaseIndexPinyin().compareTo(b.getBaseIndexPinyin());
        });
        computeIndexes();
        return this;
    }

    private static String toPinyin(String text) {
        // Below API 29 the text is not turned into pinyin, so a target in Chinese characters gets
        // the tag # and sorts last in this stub, while the library converts it to pinyin on every
        // API level.
        if (Build.VERSION.SDK_INT < 29) return text;
        try {
            if (transliterator == null) transliterator = android.icu.text.Transliterator.getInstance("Han-Latin; Latin-ASCII");
            return ((android.icu.text.Transliterator) transliterator).transliterate(text).replace(" ", "");
        } catch (RuntimeException e) {
            return text;
        }
    }

    private void computeIndexes() {
        indexes = new ArrayList<>();
        for (char c : FULL_INDEX.toCharArray()) {
            String tag = String.valueOf(c);
            boolean present = false;
            for (BaseIndexPinyinBean bean : sourceDatas) present |= bean.getBaseIndexTag().equals(tag);
            if (!needRealIndex || present) indexes.add(tag);
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indexes.isEmpty()) return;
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexes.size();
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < indexes.size(); i++) {
            float center = getPaddingTop() + cell * (i + 0.5f);
            canvas.drawText(indexes.get(i), getWidth() / 2f, center - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        if (indexes.isEmpty()) return super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setBackgroundColor(0);
            if (pressedShowTextView != null) pressedShowTextView.setVisibility(GONE);
            return true;
        }
        setBackgroundColor(0x22000000);
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) indexes.size();
        int i = Math.max(0, Math.min(indexes.size() - 1, (int) ((ev.getY() - getPaddingTop()) / cell)));
        String tag = indexes.get(i);
        if (pressedShowTextView != null) {
            pressedShowTextView.setVisibility(VISIBLE);
            pressedShowTextView.setText(tag);
        }
        if (layoutManager != null) {
            for (int p = 0; p < sourceDatas.size(); p++) {
                if (sourceDatas.get(p).getBaseIndexTag().equals(tag)) {
                    layoutManager.scrollToPositionWithOffset(p, 0);
                    break;
                }
            }
        }
        return true;
    }
}
