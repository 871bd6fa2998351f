// Stand-in for SuspensionIndexBar (com.mcxtzhang.indexlib): a title bar with the group tag above
// the first item of each group, and the current group's title pinned at the top of the list.
package com.mcxtzhang.indexlib.suspension;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SuspensionDecoration extends RecyclerView.ItemDecoration {
    private List<? extends ISuspensionInterface> datas;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int titleHeight, textPadding;

    public SuspensionDecoration(Context context, List<? extends ISuspensionInterface> datas) {
        this.datas = datas;
        float density = context.getResources().getDisplayMetrics().density;
        titleHeight = (int) (30 * density);
        textPadding = (int) (16 * density);
        paint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public SuspensionDecoration setmDatas(List<? extends ISuspensionInterface> datas) {
        this.datas = datas;
        return this;
    }

    private String tag(int pos) {
        return pos >= 0 && pos < datas.size() && datas.get(pos).isShowSuspension() ? datas.get(pos).getSuspensionTag() : null;
    }

    private boolean startsGroup(int pos) {
        String tag = tag(pos);
        return tag != null && (pos == 0 || !tag.equals(tag(pos - 1)));
    }

    private void drawTitle(Canvas c, int left, int right, int bottom, String tag) {
        paint.setColor(0xFFEEEEEE);
        c.drawRect(left, bottom - titleHeight, right, bottom, paint);
        paint.setColor(0xFF888888);
        Paint.FontMetrics fm = paint.getFontMetrics();
        c.drawText(tag, left + textPadding, bottom - titleHeight / 2f - (fm.ascent + fm.descent) / 2, paint);
    }

    /**
     * Adapter positions are used directly as indexes into datas, with no header count to subtract
     * as the library's setHeaderViewCount allows.
     */
    @Override
    public void getItemOffsets(@NonNull Rect out, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        out.set(0, startsGroup(parent.getChildAdapterPosition(view)) ? titleHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int pos = parent.getChildAdapterPosition(child);
            if (startsGroup(pos)) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                drawTitle(c, parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight(), child.getTop() - lp.topMargin, tag(pos));
            }
        }
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) return;
        int pos = ((LinearLayoutManager) parent.getLayoutManager()).findFirstVisibleItemPosition();
        String tag = tag(pos);
        RecyclerView.ViewHolder holder = parent.findViewHolderForLayoutPosition(pos);
        if (tag == null || holder == null) return;
        int bottom = parent.getPaddingTop() + titleHeight;
        View child = holder.itemView;
        if (startsGroup(pos + 1) && child.getBottom() < bottom) bottom = child.getBottom();
        drawTitle(c, parent.getPaddingLeft(), parent.getWidth() - parent.getPaddingRight(), bottom, tag);
    }
}
