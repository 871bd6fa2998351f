/*
 * Holds the attached view, which is null before attachView and after detachView.
 */
package io.dcloud.component.common.mvp

open class BasePresenter<V : BaseView> {

    var view: V? = null

    fun attachView(view: V) {
        this.view = view
    }

    fun detachView() {
        this.view = null
    }
}
