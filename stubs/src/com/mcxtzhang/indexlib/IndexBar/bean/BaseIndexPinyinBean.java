// Stand-in for SuspensionIndexBar (com.mcxtzhang.indexlib): an item indexed by the pinyin of its
// target text; IndexBar fills in the pinyin and the group tag (A-Z or #).
package com.mcxtzhang.indexlib.IndexBar.bean;

import com.mcxtzhang.indexlib.suspension.ISuspensionInterface;

public abstract class BaseIndexPinyinBean implements ISuspensionInterface {
    private String baseIndexTag = "#", baseIndexPinyin = "";

    /** The text the item is indexed by, e.g. a display name. */
    public abstract String getTarget();

    public String getBaseIndexTag() { return baseIndexTag; }

    public void setBaseIndexTag(String tag) { baseIndexTag = tag; }

    public String getBaseIndexPinyin() { return baseIndexPinyin; }

    public void setBaseIndexPinyin(String pinyin) { baseIndexPinyin = pinyin; }

    @Override public boolean isShowSuspension() { return true; }

    @Override public String getSuspensionTag() { return baseIndexTag; }
}
