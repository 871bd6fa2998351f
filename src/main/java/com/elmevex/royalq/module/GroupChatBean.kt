/*
 * Only chat_id, name, joined and isCreator are constructor properties, so only they take part in
 * equals, hashCode, copy and toString. The remaining fields are read-only from outside.
 */
package com.elmevex.royalq.module

data class GroupChatBean(
    val chat_id: String,
    val name: String,
    var joined: Boolean = false,
    var isCreator: Boolean = false
) {
    var createdAt: Long = 0L
        private set

    var deletedAt: Long = 0L
        private set

    var id: String? = null
        private set

    var lang: String? = null
        private set

    var level: Int = 0
        private set

    var updatedAt: Long = 0L
        private set
}
