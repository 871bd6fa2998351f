/*
 * Wraps an optional list of integer ids of security log entries.
 */
package com.elmevex.royalq.module

class SecurityReadRequest(val ids: List<Int>?)
