package net.gardavex.nim.session.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nim.uikit.widget.NimTitleBar;

import net.gardavex.nim.R;

/**
 * Writes the text of a team message that asks for read receipts; Send returns it under
 * "extra_content" for the chat window to send.
 */
public class SendAckMsgActivity extends UI {
    /** teamId: the team chat the message goes to (sent by the caller). */
    public static void startActivity(Activity activity, String teamId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SendAckMsgActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_ack_msg_activity);
        EditText content = findViewById(R.id.et_content);
        NimTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnLeftClickListener(this::finish);
        titleBar.setOnRightClickListener(() -> {
            String text = content.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("extra_content", text));
            finish();
        });
    }
}
