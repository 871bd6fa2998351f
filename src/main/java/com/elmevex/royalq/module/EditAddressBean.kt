/*
 * Pairs a list of ids with nullable fields that stay null when unset; Serializable for Java
 * serialization.
 */
package com.elmevex.royalq.module

import java.io.Serializable

data class EditAddressBean(
    var ids :MutableList<Long>,
    var white :Boolean ?= null,
    var tag :String ?= null,
    var address :String ?= null,
    var mark :Boolean ?= null
) : Serializable
