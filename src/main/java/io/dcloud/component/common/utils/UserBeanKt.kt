/*
 * Holds one day in milliseconds, 86,400,000, as a Long.
 */
@file:JvmName("UserBeanKt")

package io.dcloud.component.common.utils

val ONE_DAY_IN_MILLIS = 24 * 60 * 60 * 1000L
