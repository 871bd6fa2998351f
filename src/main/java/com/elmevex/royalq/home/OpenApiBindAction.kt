/*
 * A no-argument callback that starts ApiBindActivity, building the intent from the fragment's
 * context.
 */
package com.elmevex.royalq.home

import android.content.Intent

import com.elmevex.royalq.member.ApiBindActivity

class OpenApiBindAction(private val fragment: SymbolFragment) : () -> Unit {
    override fun invoke() {
        fragment.startActivity(Intent(fragment.requireContext(), ApiBindActivity::class.java))
    }
}
