/*
 * Shows a circle's management screen: a ring of member avatars, the circle's name and ID, and
 * owner or admin rows for join approval, the apply list and publish permission, plus a quit
 * button. The GroupBean passed in the intent is drawn at once by refreshGroup. groupInfo then
 * fetches the detail again and redraws from it. The role check either trusts the owner or admin
 * flag and loads the pending-application count, or asks the server through groupRole first.
 * onResume and onActivityResult trigger reloads after child screens return, and quitting leaves on
 * the server and then the chat team before closing this screen and the circle home.
 */
package com.elmevex.royalq.circle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.team.TeamService
import com.elmevex.royalq.R
import com.elmevex.royalq.api.HttpManager
import com.elmevex.royalq.api.observer.DefaultObserver
import com.elmevex.royalq.api.observer.ResponseListObserver2
import com.elmevex.royalq.api.observer.ResponseListObserver3
import com.elmevex.royalq.api.observer.ResponseObserver
import com.elmevex.royalq.member.VerifyActivity
import com.elmevex.royalq.module.CircleMemberBean
import com.elmevex.royalq.module.CreateGroupRequest
import com.elmevex.royalq.module.GroupBean
import com.elmevex.royalq.module.QuitGroupBean
import com.elmevex.royalq.module.VerifyScene
import com.elmevex.royalq.util.AppUtil
import de.hdodenhof.circleimageview.CircleImageView
import io.dcloud.baselib.showToast
import io.dcloud.baselib.util.OtherUtils
import io.dcloud.baselib.util.SizeUtils
import io.dcloud.component.common.ActivityCollector
import io.dcloud.component.common.BaseSwipeActivity
import io.dcloud.component.common.utils.UserInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.Serializable
import kotlin.math.cos
import kotlin.math.sin

/**
 * 圈子管理页面
 */
class CircleSetActivity : BaseSwipeActivity() {

    /**
     * Intent keys and the request code are shared by start, init and onActivityResult.
     */
    companion object {
        private const val EXTRA_BEAN = "extra_bean";
        private const val EXTRA_ADMIN = "extra_admin";

        /**
         * Passed to CircleInfoActivity. onActivityResult does not compare it and reloads on any
         * RESULT_OK.
         */
        private const val REQUEST_INFO = 100;

        fun start(context: Context, bean: GroupBean?, isAdmin: Boolean) {
            val intent = Intent(context, CircleSetActivity::class.java);
            // The cast requires GroupBean to be Serializable. A null bean becomes a null extra,
            // and refreshGroup then draws nothing until groupInfo returns.
            intent.putExtra(EXTRA_BEAN, bean as Serializable?);
            intent.putExtra(EXTRA_ADMIN, isAdmin);
            context.startActivity(intent);
        }
    }

    /**
     * Replaced as a whole whenever groupInfo gets a non-empty list, so later clicks and requests
     * use the latest fetched copy.
     */
    private var groupBean: GroupBean? = null;
    /**
     * Starts from the caller's flag and can be raised to true by groupRole. It decides which
     * management rows show and whether the apply count is loaded.
     */
    private var isAdmin = false;
    /**
     * Set when the apply list opens, so the next onResume reloads once and clears it.
     */
    private var memberRefresh = false;
    /**
     * Tracks only the avatar views this screen added to rl_head, so a redraw removes them without
     * touching the layout's own children.
     */
    private val headViews = ArrayList<View>();
    override fun init(savedInstanceState: Bundle?) {
        setStatusBarTranslucent(null)
        setStatusBarMode(this, true)
        groupBean = intent?.getSerializableExtra(EXTRA_BEAN) as GroupBean?;
        isAdmin = intent?.getBooleanExtra(EXTRA_ADMIN, false) ?: false;
        // Draws from the intent bean right away. groupInfo redraws when fresh data arrives.
        refreshGroup()
        groupInfo()
        // The owner and flagged admins load the apply count directly. Anyone else may still be an
        // admin on the server, so groupRole checks that first.
        if (groupBean?.userId != UserInfo.instance.userBean?.id && !isAdmin) {
            groupRole()
        } else {
            groupMember()
        }

        findViewById<LinearLayout>(R.id.ll_card).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                CircleCardActivity.start(this, groupBean)
            }
        }
        findViewById<LinearLayout>(R.id.ll_info).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                CircleInfoActivity.start(this, groupBean, REQUEST_INFO)
            }
        }
        findViewById<LinearLayout>(R.id.ll_member).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                CircleMemberActivity.start(this, groupBean)
            }
        }
        findViewById<ImageView>(R.id.iv_join_apply).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                joinApply();
            }
        }
        findViewById<LinearLayout>(R.id.ll_apply_list).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                // Setting the flag before leaving makes onResume refresh the count and member ring
                // on return.
                memberRefresh = true;
                MemberApplyActivity.start(this, groupBean);
            }
        }
        findViewById<LinearLayout>(R.id.ll_push_permission).setOnClickListener {
            if (!OtherUtils.isFastClick()) {
                PublishPermissionActivity.start(this, groupBean);
            }
        }

        findViewById<TextView>(R.id.tv_quit).setOnClickListener {
            if (groupBean == null) return@setOnClickListener
            if (!OtherUtils.isFastClick()) {
                AlertDialog.Builder(this).setMessage(resources.getString(R.string.quit_circle_tips))
                        .setNegativeButton(resources.getString(R.string.cancel), null).setPositiveButton(resources.getString(R.string.confirm)) { di, _ ->
                            di.dismiss()
                            // The owner is routed to verification with the DISMISS_CIRCLE scene
                            // instead of leaving. Other users quit directly, with the button
                            // disabled until quitGroup's doFinally enables it again, which blocks
                            // a second request.
                            if (groupBean?.userId == UserInfo.instance.userBean?.id) {
                                VerifyActivity.start(this, VerifyScene.DISMISS_CIRCLE, QuitGroupBean(groupBean!!.id, groupBean!!.chatId))
                            } else {
                                findViewById<TextView>(R.id.tv_quit).isEnabled = false
                                quitGroup(groupBean!!.id, groupBean!!.chatId)
                            }
                        }.show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (memberRefresh) {
            memberRefresh = false;
            groupInfo();
            // Only the owner or an admin reloads the apply count, matching the choice made in
            // init.
            if (groupBean?.userId == UserInfo.instance.userBean?.id || isAdmin)
                groupMember();
        }
    }

    private fun refreshGroup() {
        groupBean?.let {
            findViewById<TextView>(R.id.tv_name).text = it.name;
            findViewById<TextView>(R.id.tv_name1).text = it.name;
            findViewById<TextView>(R.id.tv_id).text = "ID: ${it.id}";
            findViewById<TextView>(R.id.tv_member_num).text = it.memberNum;

            // Three tiers are shown. The owner sees the apply row, the join-approval switch
            // (selected when memExamine is true) and publish permission. An admin sees only the
            // apply row, and everyone else sees none of them.
            if (it.userId == UserInfo.instance.userBean?.id) {
                findViewById<LinearLayout>(R.id.ll_apply).visibility = View.VISIBLE;
                findViewById<LinearLayout>(R.id.ll_join_apply).visibility = View.VISIBLE;
                findViewById<ImageView>(R.id.iv_join_apply).isSelected = it.memExamine == true;
                findViewById<LinearLayout>(R.id.ll_push_permission).visibility = View.VISIBLE
            } else if (isAdmin) {
                findViewById<LinearLayout>(R.id.ll_apply).visibility = View.VISIBLE;
                findViewById<LinearLayout>(R.id.ll_join_apply).visibility = View.GONE;
                findViewById<LinearLayout>(R.id.ll_push_permission).visibility = View.GONE;
            } else {
                findViewById<LinearLayout>(R.id.ll_apply).visibility = View.GONE;
                findViewById<LinearLayout>(R.id.ll_join_apply).visibility = View.GONE;
                findViewById<LinearLayout>(R.id.ll_push_permission).visibility = View.GONE;
            }

            // Builds twelve ring entries: the owner first, then members in order without the
            // current user, then empty strings that render as dot placeholders. Each of the twelve
            // iterations adds one entry unless that member is the current user, and the loop stops
            // as soon as twelve exist.
            val list = ArrayList<String?>();
            list.add(it.userId);
            for (i in 0 until 12) {
                if (i < (it.members?.size ?: 0)) {
                    if (it.members!![i].userId != UserInfo.instance.userBean?.id) {
                        list.add(it.members!![i].userId);
                    }
                } else {
                    list.add("");
                }
                if (list.size >= 12) {
                    break;
                }
            }
            // 按圆周顺序重排：群主在顶部，当前用户在底部
            val list1 = ArrayList<String?>();
            // Even indices go down the right side and odd indices come back up the left. With list
            // = [owner, m1..m11], list1 becomes [owner, m2, m4, m6, m8, m10, me, m9, m7, m5, m3,
            // m1], so m1 and m2 sit on either side of the owner.
            list1.add(list[0]);
            list1.add(list[2]);
            list1.add(list[4]);
            list1.add(list[6]);
            list1.add(list[8]);
            list1.add(list[10]);
            // Slot 6 is the bottom of the ring. A non-owner viewer always sees themselves there.
            // When the viewer is the owner, list[11] fills it instead.
            if (it.userId != UserInfo.instance.userBean?.id) {
                list1.add(UserInfo.instance.userBean?.id ?: "")
            } else {
                list1.add(list[11]);
            }
            list1.add(list[9]);
            list1.add(list[7]);
            list1.add(list[5]);
            list1.add(list[3]);
            list1.add(list[1]);
            setImageCircle(list1);
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_circle_set;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads after any child screen returns RESULT_OK, and ignores the request code.
        if (resultCode == Activity.RESULT_OK) {
            groupInfo();
        }
    }

    private fun groupRole() {
        showLoadingDialog()
        // Requests the current user's own member record and reads only the role of the first
        // entry.
        HttpManager.apiService.groupMember(0, 1, groupBean?.id, null, UserInfo.instance.userBean?.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<CircleMemberBean>() {
                    override fun onSuccess(t: List<CircleMemberBean>?, total: Int) {
                        // A null or empty result leaves the user as a non-admin, and nothing on
                        // screen changes.
                        isAdmin = if (t != null && t.isNotEmpty() && t[0].role == "admin") {
                            true;
                        } else {
                            false;
                        }
                        // The admin layout matches refreshGroup's admin branch: the apply row is
                        // visible and the join switch is hidden.
                        if (isAdmin) {
                            findViewById<LinearLayout>(R.id.ll_apply).visibility = View.VISIBLE;
                            findViewById<LinearLayout>(R.id.ll_join_apply).visibility = View.GONE;
                            groupMember();
                        }
                    }
                })
    }

    private fun groupInfo() {
        showLoadingDialog()
        HttpManager.apiService.groupDetail(0, 1, groupBean?.id, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver2<GroupBean>() {
                    override fun onSuccess(t: List<GroupBean>?, total: Int) {
                        if (!t.isNullOrEmpty()) {
                            // Only the first element is used. An empty result keeps the previous
                            // bean and display.
                            groupBean = t[0];
                            refreshGroup();
                        }
                    }
                })
    }

    /**
     * @description 申请列表
     */
    private fun groupMember() {
        showLoadingDialog()

        // Fetches members filtered by "apply". Only the total is used, to fill the badge.
        HttpManager.apiService.groupMember(0, 1, groupBean?.id, "apply")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }
                .subscribe(object : ResponseListObserver3<CircleMemberBean>() {
                    override fun onSuccess(t: List<CircleMemberBean>?, total: Int) {
                        // A total of zero or less clears the badge instead of showing 0.
                        if (total > 0) {
                            findViewById<TextView>(R.id.tv_apply_num).text = total.toString()
                        } else {
                            findViewById<TextView>(R.id.tv_apply_num).text = ""
                        }
                    }
                })
    }

    private fun joinApply() {
        if (groupBean == null) return
        showLoadingDialog()
        // Re-sends the whole circle with its current fields and only the approval flag changed,
        // taken as the inverse of the icon's state. pictures must be non-null and id must parse as
        // a Long, or this throws before any request is made.
        HttpManager.apiService.createGroup(CreateGroupRequest(groupBean!!.name, groupBean!!.info, groupBean!!.type, groupBean!!.lang,
                groupBean!!.pictures!!, !findViewById<ImageView>(R.id.iv_join_apply).isSelected, groupBean!!.articlePower, groupBean!!.id.toLong(),
                groupBean!!.chatId
        ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally { dismissLoadingDialog() }.subscribe(object : ResponseObserver<String>() {
                    override fun onSuccess(t: String?) {
                        // The icon flips only on success, so after a failed request it still shows
                        // the previous setting.
                        findViewById<ImageView>(R.id.iv_join_apply).isSelected = !findViewById<ImageView>(R.id.iv_join_apply).isSelected
                    }
                })
    }

    /**
     * @description 退出圈子
     */
    private fun quitGroup(gid: String, teamId: String?) {
        showLoadingDialog();
        val json = JsonObject()
        // gid must be numeric text, or toLong throws before the request.
        json.addProperty("gid", gid.toLong())
        HttpManager.apiService.quitGroup(json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .doFinally {
                    dismissLoadingDialog();
                    findViewById<TextView>(R.id.tv_quit).isEnabled = true
                }
                .subscribe(object : DefaultObserver<JsonObject>() {
                    override fun onSuccess(t: JsonObject) {
                        // With no chat team id the quit is complete. Otherwise the user also
                        // leaves the chat team.
                        if (teamId.isNullOrEmpty()) {
                            quitSuccess();
                        } else {
                            // The server membership is already gone at this point. For that
                            // reason, quitSuccess runs on success, failure and exception alike,
                            // while the recent team conversation is deleted only on success.
                            NIMClient.getService(TeamService::class.java).quitTeam(teamId).setCallback(object : RequestCallback<Void> {
                                override fun onSuccess(param: Void?) {
                                    NIMClient.getService(MsgService::class.java).deleteRecentContact2(teamId, SessionTypeEnum.Team);
                                    quitSuccess();
                                }

                                override fun onFailed(code: Int) {
                                    quitSuccess();
                                }

                                override fun onException(exception: Throwable?) {
                                    quitSuccess();
                                }
                            })
                        }
                    }
                })
    }

    internal fun quitSuccess() {
        this.showToast(getString(R.string.success))
        // Also finishes the circle home screen if ActivityCollector still holds one, then this
        // screen.
        val activity = ActivityCollector.getActivity(CircleHomeActivity::class.java) as CircleHomeActivity?
        activity?.finish()
        finish()
    }

    private fun setImageCircle(members: List<String?>) {
        // post defers drawing until rl_head has been laid out, so its width is measured rather
        // than 0 on the first call.
        findViewById<RelativeLayout>(R.id.rl_head).post {
            headViews.forEach { v -> findViewById<RelativeLayout>(R.id.rl_head).removeView(v) }
            headViews.clear()
            // 头像沿圆周按 30° 等分排布，从顶部开始
            val r = (findViewById<RelativeLayout>(R.id.rl_head).width - SizeUtils.dp2px(42f)) / 2.0;
            val x = findViewById<RelativeLayout>(R.id.rl_head).x + r;
            val y = findViewById<RelativeLayout>(R.id.rl_head).y + r;
            for (i in 0..members.size - 1) {
                // The step is 30° per slot, starting at -90°. Because screen y grows downward,
                // slot 0 is at the top, slot 3 at the right, slot 6 at the bottom, and the order
                // runs clockwise. In the r = 87 example, slot 3 gets marginStart 174 and topMargin
                // 87.
                val position = i * Math.PI / 6 - Math.PI / 2;
                val mx = (x + (r * cos(position))).toInt();
                val my = (y + (r * sin(position))).toInt();
                // && binds tighter than ||. Slot 0 always gets the blue stroke view with the
                // circle's nickname. Slot 6 gets the yellow stroke view with the viewer's nickname
                // only when it holds the current user's id.
                if (i == 0 || i == 6 && members[i] == UserInfo.instance.userBean?.id) {
                    val view = if (i == 0) {
                        LayoutInflater.from(this).inflate(R.layout.view_stroke_blue, null);
                    } else {
                        LayoutInflater.from(this).inflate(R.layout.view_stroke_yellow, null);
                    }
                    val tvName = view.findViewById<TextView>(com.royalq.royalq.R.id.tv_name);
                    if (i == 0) {
                        tvName.text = groupBean?.nickname
                    } else {
                        tvName.text = UserInfo.instance.userBean?.nickname
                    }
                    val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Stroke views are wrap_content and are shifted 19.5dp further left than the
                    // plain avatars at the same point.
                    params.marginStart = (mx - findViewById<RelativeLayout>(R.id.rl_head).x.toInt() - SizeUtils.dp2px(19.5f));
                    params.topMargin = (my - findViewById<RelativeLayout>(R.id.rl_head).y.toInt());
                    val civHead = view.findViewById<CircleImageView>(com.royalq.royalq.R.id.civ_head);
                    if (members[i].isNullOrEmpty()) {
                        civHead.setImageResource(R.drawable.ic_img_dot);
                    } else {
                        AppUtil.loadHeadImage(this, members[i], civHead);
                    }
                    // Views from the previous call are removed first, so each refresh draws a
                    // single ring.
                    findViewById<RelativeLayout>(R.id.rl_head).addView(view, params);
                    headViews.add(view);
                } else {
                    // All other slots get a plain 42dp CircleImageView. An empty id shows the dot
                    // drawable instead of loading a head image.
                    val params = RelativeLayout.LayoutParams(SizeUtils.dp2px(42f), SizeUtils.dp2px(42f));
                    params.marginStart = (mx - findViewById<RelativeLayout>(R.id.rl_head).x.toInt());
                    params.topMargin = (my - findViewById<RelativeLayout>(R.id.rl_head).y.toInt());
                    val imageView = CircleImageView(this);
                    if (members[i].isNullOrEmpty()) {
                        imageView.setImageResource(R.drawable.ic_img_dot);
                    } else {
                        AppUtil.loadHeadImage(this, members[i], imageView);
                    }
                    findViewById<RelativeLayout>(R.id.rl_head).addView(imageView, params);
                    headViews.add(imageView);
                }
            }
        }
    }
}
