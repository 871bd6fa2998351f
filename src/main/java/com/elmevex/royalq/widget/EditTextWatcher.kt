/*
 * Turns TextWatcher into one callback that runs after each change and gets the watched EditText
 * with its new text.
 */
package com.elmevex.royalq.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class EditTextWatcher(val editText: EditText, val afterTextChanged: (EditText, Editable?) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
    override fun afterTextChanged(s: Editable?) {
        afterTextChanged(editText, s)
    }

}
