/*
 * Optional extended settings: every field is nullable and mutable, so it can be filled after
 * construction.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class SetExtBean(
    var enableAdvanced: String?,
    var coverBack: Number?,
    var coverRate: Number?,
    var openDouble: String?
) : Serializable
