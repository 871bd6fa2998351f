/*
 * Collects a report reason from a dialog with radio buttons: four fixed reasons map to string
 * resources, and a fifth option reveals a free-text field. While the free-text option is checked,
 * the confirm button is enabled only once the typed text reaches 30 characters; otherwise it is
 * enabled. Both the radio listener and the text watcher recompute this rule. Confirming dismisses
 * the dialog and passes the chosen text to the callback.
 */
package com.elmevex.royalq.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.elmevex.royalq.R

import kotlinx.android.synthetic.main.dialog_report.*

class ReportDialog(val mContext: Context, val callback: (content: String) -> Unit) : Dialog(mContext, R.style.Dialog) {
    init {
        addContentView(LayoutInflater.from(context).inflate(R.layout.dialog_report, null), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setCanceledOnTouchOutside(false)

        // The 30 shown here is the same threshold enforced by the radio listener and the text
        // watcher below.
        tv_length_limit.text = String.format(mContext.getString(R.string.min_length_limit), 30)

        rg_content.setOnCheckedChangeListener { _, id ->
            if (id == com.royalq.royalq.R.id.rb_content_5) {
                val content = edt_content_other.text.toString()
                // A length of 30 or more is required, so 29 characters keep confirm disabled and
                // 30 enable it. The empty check adds nothing beyond the length check.
                tv_confirm.isEnabled = !(content.isEmpty() || content.length < 30)
                layout_content_other.visibility = View.VISIBLE
            } else {
                tv_confirm.isEnabled = true
                layout_content_other.visibility = View.GONE
                // The text is cleared here, so choosing the free-text option again starts empty
                // with confirm disabled.
                edt_content_other.setText("")
            }
        }
        edt_content_other.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Typing can change validity without any radio change, so the same rule is checked
            // again after every edit.
            override fun afterTextChanged(s: Editable?) {
                tv_confirm.isEnabled = if (rb_content_5.isChecked) {
                    val content = edt_content_other.text.toString()
                    content.isNotEmpty() && content.length >= 30
                } else {
                    true
                }
            }
        })
        iv_close.setOnClickListener {
            dismiss()
        }
        tv_confirm.setOnClickListener {
            dismiss()
            // The first checked fixed option wins. If none of the four is checked, the free-text
            // content is sent whatever its length.
            var content = when {
                rb_content_1.isChecked -> {
                    mContext.getString(R.string.report_comment_content1)
                }
                rb_content_2.isChecked -> {
                    mContext.getString(R.string.report_comment_content2)
                }
                rb_content_3.isChecked -> {
                    mContext.getString(R.string.report_comment_content3)
                }
                rb_content_4.isChecked -> {
                    mContext.getString(R.string.report_comment_content4)
                }
                else -> {
                    edt_content_other.text.toString()
                }
            }
            callback(content)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = window?.attributes
        params?.width = LinearLayout.LayoutParams.MATCH_PARENT
        params?.height = LinearLayout.LayoutParams.WRAP_CONTENT
        window?.attributes = params
    }
}
