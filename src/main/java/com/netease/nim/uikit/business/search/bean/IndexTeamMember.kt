package com.netease.nim.uikit.business.search.bean

import com.mcxtzhang.indexlib.IndexBar.bean.BaseIndexPinyinBean
import com.netease.nimlib.sdk.team.model.TeamMember

/**
 * A team member in the indexed member list, grouped by the pinyin of its display name.
 */
class IndexTeamMember(val name: String, val teamMember: TeamMember) : BaseIndexPinyinBean() {
    override fun getTarget(): String = name
}
