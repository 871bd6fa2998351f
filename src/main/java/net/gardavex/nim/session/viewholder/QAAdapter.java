/*
 * Lists the questions of a question-list message in a RecyclerView, with one row per entry showing
 * its content. getItemCount caps the rows at FOLDED_COUNT until showAll sets the flag and rebinds
 * everything. The list is kept by reference, so rows reflect whatever the caller's list holds when
 * they are bound. A tap is passed to the registered listener with the row's position and entry.
 */
package net.gardavex.nim.session.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nim.uikit.business.session.module.AnnounceTitleBean;

import java.util.List;

import net.gardavex.nim.R;

/** The questions of a question-list message: the first 10 until showAll; a tap picks one. */
public class QAAdapter extends RecyclerView.Adapter<QAAdapter.ViewHolder> {
    private static final int FOLDED_COUNT = 10;
    private final Context context;
    private final List<AnnounceTitleBean.Data> list;
    /**
     * Only showAll sets this, and only to true, so once expanded the list never folds back.
     */
    private boolean all;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position, AnnounceTitleBean.Data data);
    }

    public QAAdapter(Context context, List<AnnounceTitleBean.Data> list) {
        this.context = context;
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void showAll() {
        all = true;
        // The item count changes when the flag flips, so the whole data set is refreshed rather
        // than single rows.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.nim_item_qa, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AnnounceTitleBean.Data data = list.get(position);
        holder.question.setText(data.getContent());
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, so it may be set after rows are bound; while it is
            // null, taps do nothing.
            if (listener != null) {
                listener.onItemClick(position, data);
            }
        });
    }

    @Override
    public int getItemCount() {
        // With 25 questions, 10 rows show until showAll and then 25; with 4 questions, all 4 show
        // either way.
        return all ? list.size() : Math.min(list.size(), FOLDED_COUNT);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView question;

        ViewHolder(View itemView) {
            super(itemView);
            question = itemView.findViewById(R.id.tv_question);
        }
    }
}
