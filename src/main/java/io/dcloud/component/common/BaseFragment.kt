/*
 * Subclasses supply the layout id and put their set-up in initConfig and init, which run in that
 * order once the view exists. Every lifecycle callback pushes its FragmentEvent into one
 * BehaviorSubject, which lifecycle(), bindUntilEvent and bindToLifecycle all read. Events on the
 * way up are sent after super, and events on the way down are sent before super, so bound streams
 * end while the fragment is still in its earlier state. The loading-dialog helpers forward to
 * LoadingDialog on the host activity.
 */
package io.dcloud.component.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.trello.rxlifecycle3.LifecycleProvider
import com.trello.rxlifecycle3.LifecycleTransformer
import com.trello.rxlifecycle3.RxLifecycle
import com.trello.rxlifecycle3.android.FragmentEvent
import com.trello.rxlifecycle3.android.RxLifecycleAndroid

import io.dcloud.component.common.dialog.LoadingDialog
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * Base for the app's fragments: inflates getLayoutId(), then runs initConfig and init once the
 * view exists, and publishes its lifecycle as FragmentEvent so Rx streams can be bound to it.
 */
abstract class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * Set in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException, as with any unset lateinit.
     */
    lateinit var mContext: Context
    /** True from onViewCreated until onDestroyView. */
    var isViewCreated = false
    /**
     * A BehaviorSubject replays the latest event, so a stream bound after RESUME learns the
     * current state at once; bindToLifecycle uses it to pick the matching end event, e.g. RESUME
     * ends at PAUSE.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    /**
     * Inflated by onCreateView without attaching to the container, which adds the view itself.
     */
    abstract fun getLayoutId(): Int

    open fun initConfig() {
    }

    open fun init(savedInstanceState: Bundle?) {
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        isViewCreated = true
        // Both run after CREATE_VIEW is sent, so a stream bound inside them with bindToLifecycle
        // ends at DESTROY_VIEW.
        initConfig()
        init(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(FragmentEvent.RESUME)
    }

    override fun onPause() {
        // Sent before super so subscribers stop before the fragment pauses.
        lifecycleSubject.onNext(FragmentEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        isViewCreated = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    fun showLoadingDialog(text: String? = null) {
        // With no host activity, or one that is finishing, no dialog is shown.
        val activity = activity ?: return
        if (!activity.isFinishing) {
            LoadingDialog.showDialogForLoading(activity, text)
        }
    }

    fun dismissLoadingDialog() {
        LoadingDialog.dismissDialogForLoading()
    }

    /**
     * hide() keeps callers from pushing their own events into the subject.
     */
    override fun lifecycle(): Observable<FragmentEvent> = lifecycleSubject.hide()

    /**
     * The bound stream ends at the first emission of the given event, whatever state it was bound
     * in.
     */
    override fun <T> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> =
        RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(lifecycleSubject)
}
