package com.elmevex.royalq.circle

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elmevex.royalq.R
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.circle.adapter.CircleCardPageAdapter
import com.elmevex.royalq.login.api.MemberHttpManager
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.util.SystemCenter
import io.dcloud.baselib.showToast
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.BitmapUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable

/**
 * 圈子名片
 * The circle's invitation cards (CircleCardPageAdapter's two pages) in a pager; the page shown can
 * be saved to the gallery or shared as a picture. The cards' QR codes need the invite host, which
 * is fetched once when SystemCenter has none yet.
 */
class CircleCardActivity : BaseSwipeActivity() {

    companion object {
        private const val EXTRA_BEAN = "extra_bean"
        private const val CODE_SHARE = 100

        fun start(context: Context, bean: GroupBean?) {
            val intent = Intent(context, CircleCardActivity::class.java)
            intent.putExtra(EXTRA_BEAN, bean as Serializable?)
            context.startActivity(intent)
        }
    }

    private var adapter: CircleCardPageAdapter? = null
    private var shareUri: Uri? = null

    override fun getLayoutId(): Int = R.layout.activity_circle_card

    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        val groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?
        adapter = CircleCardPageAdapter(this, groupBean)
        findViewById<ViewPager2>(R.id.view_pager).adapter = adapter
        if (SystemCenter.getInstance().getInviteHost().isNullOrEmpty()) {
            inviteHost()
        }

        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            val page = currentPage() ?: return@setOnClickListener
            try {
                val saved = MediaStore.Images.Media.insertImage(
                    contentResolver,
                    BitmapUtil.getViewGroupBitmap(page),
                    "${System.currentTimeMillis()}.jpg",
                    "${System.currentTimeMillis()}.jpg"
                )
                showToast(getString(if (saved != null) R.string.picture_save_to else R.string.picture_save_fail))
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(getString(R.string.picture_save_fail))
            }
        }
        findViewById<TextView>(R.id.tv_share).setOnClickListener {
            val page = currentPage() ?: return@setOnClickListener
            try {
                val uri = Uri.parse(
                    MediaStore.Images.Media.insertImage(
                        contentResolver,
                        BitmapUtil.getViewGroupBitmap(page),
                        "${System.currentTimeMillis()}.jpg",
                        "${System.currentTimeMillis()}.jpg"
                    )
                )
                // The picture is only needed while sharing; onActivityResult removes it again.
                shareUri = uri
                val share = Intent(Intent.ACTION_SEND)
                share.putExtra(Intent.EXTRA_STREAM, uri)
                share.type = "image/*"
                startActivityForResult(Intent.createChooser(share, getString(R.string.share)), CODE_SHARE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_SHARE && shareUri != null) {
            try {
                contentResolver.delete(shareUri!!, null, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            shareUri = null
        }
    }

    /** The card page on screen, as laid out by the pager's list. */
    private fun currentPage(): ViewGroup? {
        val pager = findViewById<ViewPager2>(R.id.view_pager)
        val list = pager.getChildAt(0) as? RecyclerView ?: return null
        return list.layoutManager?.findViewByPosition(pager.currentItem) as? ViewGroup
    }

    /**
     * 邀请码域名地址
     */
    private fun inviteHost() {
        showLoadingDialog()
        MemberHttpManager.getApiService().inviteHost()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .doFinally {
                dismissLoadingDialog()
            }
            .subscribe(object : ResponseObserver<String>() {
                override fun onSuccess(t: String?) {
                    SystemCenter.getInstance().setInviteHost(t)
                    // The cards draw their QR codes only once the host is known.
                    adapter?.notifyDataSetChanged()
                }
            })
    }
}
