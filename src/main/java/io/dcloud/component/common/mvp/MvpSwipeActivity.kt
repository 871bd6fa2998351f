/*
 * Gives activities built on BaseSwipeActivity the same presenter wiring as MvpActivity. initConfig
 * creates the presenter and the view once and attaches them unless the view is null, and onDestroy
 * detaches them.
 */
package io.dcloud.component.common.mvp

import io.dcloud.component.common.BaseSwipeActivity
import io.reactivex.ObservableTransformer

abstract class MvpSwipeActivity<V : BaseView,P : BasePresenter<V>> : BaseSwipeActivity(), BaseView {

    var presenter: P? = null
    private var view: V? = null

    override fun initConfig() {
        super.initConfig()
        if (presenter == null) {
            presenter = createPresenter()
        }
        if (view == null) {
            view = createView()
        }
        // The elvis return skips attaching when createView returned null, which leaves
        // presenter.view null.
        presenter?.attachView(view ?: return)
    }

    protected abstract fun createPresenter(): P?

    protected abstract fun createView(): V?

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detachView()
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> bindLifecycle() = bindToLifecycle<T>() as ObservableTransformer<T, T>

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun dismissLoading() {
        dismissLoadingDialog()
    }
}
