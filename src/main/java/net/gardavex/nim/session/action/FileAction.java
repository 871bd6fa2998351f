/*
 * Adds an input-panel action that opens a file browser and, once it returns with request code 3,
 * sends the chosen path as a file message to the current session.
 */
package net.gardavex.nim.session.action;

import android.content.Intent;

import com.netease.nim.uikit.business.session.actions.BaseAction;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

import net.gardavex.nim.R;
import net.gardavex.nim.file.browser.FileBrowserActivity;

public class FileAction extends BaseAction {

    public FileAction() {
        super(R.drawable.icon_file_chat, R.string.input_panel_file);
    }

    private void chooseFile() {
        FileBrowserActivity.startActivityForResult(getActivity(), makeRequestCode(3));
    }

    @Override
    public void onClick() {
        chooseFile();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results belonging to other actions' requests are ignored.
        if (requestCode != 3) {
            return;
        }
        String path = data.getStringExtra("EXTRA_DATA_PATH");//获取选中文件路径

        File file = new File(path);
        // The display name is the last path segment, so "/sdcard/docs/report.pdf" is sent as
        // "report.pdf".
        IMMessage message = MessageBuilder.createFileMessage(getAccount(), getSessionType(), file, file.getName());
        sendMessage(message);
    }
}
