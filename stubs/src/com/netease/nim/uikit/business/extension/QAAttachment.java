// Stand-in for the NetEase IM chat kit (com.netease.nim.uikit), over the IM SDK stand-in.
package com.netease.nim.uikit.business.extension;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.nim.uikit.business.session.module.AnnounceTitleBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A list of common questions ("notis"); the user picks one to get its answer. */
public class QAAttachment extends CustomAttachment {
    private List<AnnounceTitleBean.Data> notis = new ArrayList<>();

    public QAAttachment(int type) {
        super(type);
    }

    public List<AnnounceTitleBean.Data> getNotis() {
        return notis;
    }

    public void setNotis(List<AnnounceTitleBean.Data> notis) {
        this.notis = notis == null ? new ArrayList<AnnounceTitleBean.Data>() : notis;
    }

    @Override
    protected void parseData(JSONObject data) {
        JSONArray a = data.optJSONArray("notis");
        setNotis(a == null ? null : new Gson().<List<AnnounceTitleBean.Data>>fromJson(a.toString(),
                new TypeToken<List<AnnounceTitleBean.Data>>() {
                }.getType()));
    }

    @Override
    protected JSONObject packData() {
        try {
            return new JSONObject().put("notis", new JSONArray(new Gson().toJson(notis)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
