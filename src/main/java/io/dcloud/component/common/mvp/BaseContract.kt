/*
 * Gives screens with no extra needs a ready-made pair of view and presenter types.
 */
package io.dcloud.component.common.mvp

interface BaseContract {

    interface View : BaseView

    abstract class Presenter : BasePresenter<View>()
}
