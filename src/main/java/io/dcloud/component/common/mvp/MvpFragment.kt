/*
 * Attaches a presenter to a view in initConfig and detaches it when the fragment's view is
 * destroyed, not when the fragment itself is. The presenter and the view are kept across calls and
 * created only while still null. If createView yields null, initConfig returns without attaching.
 */
package io.dcloud.component.common.mvp

import io.dcloud.component.common.BaseFragment
import io.reactivex.ObservableTransformer

abstract class MvpFragment<V : BaseView, P : BasePresenter<V>> : BaseFragment(), BaseView {

    var presenter: P? = null
    private var mView: V? = null

    override fun initConfig() {
        super.initConfig()
        if (presenter == null) {
            presenter = createPresenter()
        }
        if (mView == null) {
            mView = createView()
        }
        presenter?.attachView(mView ?: return)
    }

    protected abstract fun createPresenter(): P?

    protected abstract fun createView(): V?

    override fun onDestroyView() {
        super.onDestroyView()
        presenter?.detachView()
    }

    override fun <T> bindLifecycle(): ObservableTransformer<T, T> = bindToLifecycle<T>()

    override fun showLoading() {
        showLoadingDialog()
    }

    override fun dismissLoading() {
        dismissLoadingDialog()
    }
}
