/*
 * Defers a fragment's data loading until its view exists and the fragment is visible to the user,
 * then calls loadData once per view lifetime. Subclasses supply the layout through getLayoutId and
 * the loading itself through loadData.
 */
package io.dcloud.component.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class LazyFragment : BaseFragment() {

    private var rootView: View? = null
    private var isViewInit = false
    private var isVisibleToUser = false
    private var isFirstLoad = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept in a field, so a later onCreateView returns the same instance
        // rather than inflating it again.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false)
        }
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isViewInit = true
        preLoadData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Resetting the flag lets the next visible view run loadData again. The kept root view is
        // also removed from its old parent so that onCreateView can hand it out once more.
        isFirstLoad = true
        (rootView?.parent as? ViewGroup)?.removeView(rootView)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        preLoadData()
    }

    private fun preLoadData() {
        // Example: if the visibility hint arrives as true before onActivityCreated, nothing loads
        // yet. onActivityCreated then finds all three flags set and loads once.
        if (isViewInit && isVisibleToUser && isFirstLoad) {
            loadData()
            isFirstLoad = false
        }
    }

    abstract fun loadData()
}
