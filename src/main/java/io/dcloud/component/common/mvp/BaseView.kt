/*
 * Lists what a presenter may ask of its view: lifecycle binding and a loading indicator.
 */
package io.dcloud.component.common.mvp

import io.reactivex.ObservableTransformer

interface BaseView {

    fun <T> bindLifecycle(): ObservableTransformer<T, T>

    fun showLoading()

    fun dismissLoading()
}
