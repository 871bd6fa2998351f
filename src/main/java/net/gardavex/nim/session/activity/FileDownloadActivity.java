/*
 * Shows one file message from the intent and lets the user fetch its attachment. start packs the
 * message as an extra, and onCreate unpacks it with its FileAttachment, fills in the icon and
 * name, and calls updateStatus. The download button asks the message service for the attachment,
 * and its callback calls updateStatus again, so the size text, the state label and the button's
 * visibility are recomputed from isLocal each time.
 */
package net.gardavex.nim.session.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.nim.uikit.common.ToastHelper;
import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.common.util.file.AttachmentStore;
import com.netease.nim.uikit.common.util.file.FileUtil;
import com.netease.nim.uikit.widget.NimTitleBar;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.FileAttachment;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import net.gardavex.nim.R;
import net.gardavex.nim.file.FileIcons;

/** A file message: its name and size, whether it is on this device, and a button to fetch it. */
public class FileDownloadActivity extends UI {
    /**
     * start writes the message under this key and onCreate reads it back, so both must use the
     * same key.
     */
    private static final String EXTRA_MESSAGE = "message";
    private IMMessage message;
    private FileAttachment attachment;
    private TextView status;
    private View download;

    public static void start(Context context, IMMessage message) {
        context.startActivity(new Intent(context, FileDownloadActivity.class).putExtra(EXTRA_MESSAGE, message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_download_activity);
        message = (IMMessage) getIntent().getSerializableExtra(EXTRA_MESSAGE);
        // The cast requires the message to carry a FileAttachment; any other attachment type would
        // throw a ClassCastException here.
        attachment = (FileAttachment) message.getAttachment();
        ((NimTitleBar) findViewById(R.id.title_bar)).setOnLeftClickListener(this::finish);
        ((ImageView) findViewById(R.id.iv_file_icon)).setImageResource(FileIcons.smallIcon(attachment.getDisplayName()));
        ((TextView) findViewById(R.id.tv_file_name)).setText(attachment.getDisplayName());
        status = findViewById(R.id.tv_file_status);
        download = findViewById(R.id.tv_download);
        download.setOnClickListener(v -> download());
        updateStatus();
    }

    /** The sender has the file at its path; a receiver once it is fetched to the save path. */
    private boolean isLocal() {
        // A non-empty path short-circuits the check, so the save path is only looked up on disk
        // when the path is empty.
        return !TextUtils.isEmpty(attachment.getPath()) || AttachmentStore.isFileExist(attachment.getPathForSave());
    }

    private void updateStatus() {
        boolean local = isLocal();
        // The line is the formatted size, two spaces, then the downloaded or not-downloaded label,
        // chosen by the same isLocal result that drives the button.
        status.setText(FileUtil.formatFileSize(attachment.getSize()) + "  " + getString(local
                ? R.string.file_transfer_state_downloaded : R.string.file_transfer_state_undownload));
        // GONE removes the button once the file is on the device, so an existing copy is not
        // fetched again.
        download.setVisibility(local ? View.GONE : View.VISIBLE);
    }

    private void download() {
        // The button stays disabled while the request runs, so repeated taps cannot start a second
        // download; the callback re-enables it whatever the result.
        download.setEnabled(false);
        NIMClient.getService(MsgService.class).downloadAttachment(message, false).setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                download.setEnabled(true);
                // Any code other than 200 shows the network error toast.
                if (code != 200) {
                    ToastHelper.showToast(FileDownloadActivity.this, getString(R.string.error_network));
                }
                // This runs on both outcomes. After a success isLocal turns true and the button
                // hides; after a failure the button stays visible for another try.
                updateStatus();
            }
        });
    }
}
