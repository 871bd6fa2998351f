/*
 * Keeps at most one loading dialog in a singleton field. Each show call dismisses any dialog held
 * from before and builds a new one over the given context. The dismiss call closes the dialog and
 * forgets it.
 */
package io.dcloud.component.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import io.dcloud.component.R

object LoadingDialog {

    private var mLoadingDialog: Dialog? = null

    fun showDialogForLoading(context: Context, text: String? = null) {
        val view: View = LayoutInflater.from(context).inflate(R.layout.common_dialog_loading, null)
        mLoadingDialog?.dismiss()
        mLoadingDialog = Dialog(context, R.style.TransparentDialog).apply {
            setContentView(view)
        }

        // A null text leaves whatever text the layout already shows.
        if (text != null) {
            val tvPageLoading = view.findViewById(R.id.tv_page_loading) as TextView
            tvPageLoading.text = text
        }

        mLoadingDialog?.show()
    }

    /**
     * The reference is released after dismissing; a repeat call with nothing shown does nothing.
     */
    fun dismissDialogForLoading() {
        mLoadingDialog?.dismiss()
        mLoadingDialog = null
    }
}
