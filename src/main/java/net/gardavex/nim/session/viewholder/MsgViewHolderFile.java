/*
 * Renders a file message in the chat list as an icon and name, plus either a size label, a status
 * label or a progress bar. bindContentView reads the FileAttachment into msgAttachment first,
 * because initDisplay, loadImageView and updateFileStatusLabel all read that field. A non-empty
 * local path shows only the size. Otherwise the attachment status decides between a
 * size-plus-state label and a live progress bar. Tapping the item opens FileDownloadActivity for
 * the message.
 */
package net.gardavex.nim.session.viewholder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.nim.uikit.business.session.viewholder.MsgViewHolderBase;
import com.netease.nim.uikit.common.ui.recyclerview.adapter.BaseMultiItemFetchLoadAdapter;
import com.netease.nim.uikit.common.util.file.AttachmentStore;
import com.netease.nim.uikit.common.util.file.FileUtil;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;

import net.gardavex.nim.R;
import net.gardavex.nim.file.FileIcons;
import net.gardavex.nim.session.activity.FileDownloadActivity;

/**
 * 文件类型消息ViewHolder
 */
public class MsgViewHolderFile extends MsgViewHolderBase {

    private ImageView fileIcon;
    private TextView fileNameLabel;
    private TextView fileStatusLabel;
    private ProgressBar progressBar;

    /**
     * Replaced on every bind, so it always belongs to the message currently shown in this holder.
     */
    private FileAttachment msgAttachment;

    public MsgViewHolderFile(BaseMultiItemFetchLoadAdapter adapter) {
        super(adapter);
    }

    @Override
    protected int getContentResId() {
        return R.layout.nim_message_item_file;
    }

    @Override
    protected void inflateContentView() {
        fileIcon = (ImageView) view.findViewById(R.id.message_item_file_icon_image);
        fileNameLabel = (TextView) view.findViewById(R.id.message_item_file_name_label);
        fileStatusLabel = (TextView) view.findViewById(R.id.message_item_file_status_label);
        progressBar = (ProgressBar) view.findViewById(R.id.message_item_file_transfer_progress_bar);
    }

    private void layoutDirection() {

        // Received and sent bubbles use different backgrounds (leftBackground and
        // rightBackground), so the name colour is switched to match each one.
        if (isReceivedMessage()) {
            fileNameLabel.setTextColor(Color.BLACK);
        } else {
            fileNameLabel.setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void bindContentView() {
        // Must run before initDisplay and the branches below, which all read msgAttachment.
        msgAttachment = (FileAttachment) message.getAttachment();
        String path = msgAttachment.getPath();

        initDisplay();

        layoutDirection();

        // With a local path present, the status switch is skipped entirely and only the size is
        // shown.
        if (!TextUtils.isEmpty(path)) { // 优先显示本地文件，不走下载
            loadImageView();
        } else {
            AttachStatusEnum status = message.getAttachStatus();
            switch (status) {
                // Default, transferred and failed states all get the same size-plus-state label;
                // only transferring shows the bar.
                case def:   // 一般指接收到的附件
                    updateFileStatusLabel();
                    break;
                case transferred:   // 传输完成
                case fail:  // 传输失败
                    updateFileStatusLabel();
                    break;
                case transferring:  // 文件正在被传输（上传或下载）
                    // The bar replaces the label while transferring. Both views are toggled
                    // because a recycled holder may still show the other one.
                    fileStatusLabel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    // The adapter reports progress as a fraction; for example 0.37 becomes 37, on
                    // the bar's presumed 0–100 scale.
                    int percentage = (int) (100.0f * getMsgAdapter().getProgress(message));
                    progressBar.setProgress(percentage);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示文件大小标签
     */
    private void loadImageView() {
        // Re-shows the label and hides the bar in case this recycled view was last bound to a
        // transferring message.
        fileStatusLabel.setVisibility(View.VISIBLE);
        String size = FileUtil.formatFileSize(msgAttachment.getSize());
        fileStatusLabel.setText(size + "");
        progressBar.setVisibility(View.GONE);
    }


    private void initDisplay() {
        // Both the icon and the name come from the display name, so the icon follows that name
        // rather than the stored path.
        int iconResId = FileIcons.smallIcon(msgAttachment.getDisplayName());
        fileIcon.setImageResource(iconResId);
        fileNameLabel.setText(msgAttachment.getDisplayName());
    }

    private void updateFileStatusLabel() {
        fileStatusLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        StringBuilder sb = new StringBuilder();
        sb.append(FileUtil.formatFileSize(msgAttachment.getSize()));
        sb.append("  ");

        // The downloaded or not-downloaded text depends only on whether AttachmentStore finds a
        // file at getPathForSave, not on the attach status.
        if (AttachmentStore.isFileExist(msgAttachment.getPathForSave())) {
            sb.append(context.getString(R.string.file_transfer_state_downloaded));
        } else {
            sb.append(context.getString(R.string.file_transfer_state_undownload));
        }

        fileStatusLabel.setText(sb.toString());
    }

    @Override
    protected void onItemClick() {
        FileDownloadActivity.start(this.context, this.message);

    }

    @Override
    protected int leftBackground() {
        return R.drawable.bg_corner_3_bg_1_shape;
    }

    @Override
    protected int rightBackground() {
        return R.drawable.bg_corner_3_21599a_shape;
    }
}
