/*
 * A no-argument callback that starts RequiredLoadingActivity from the fragment. requireContext
 * throws if the fragment is not attached.
 */
package com.elmevex.royalq.home

import android.content.Intent

class OpenRequiredLoadingAction(private val fragment: SymbolFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(Intent(fragment.requireContext(), RequiredLoadingActivity::class.java))
    }
}
