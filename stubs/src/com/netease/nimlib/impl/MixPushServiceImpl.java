// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
package com.netease.nimlib.impl;

import android.content.Intent;
import android.os.Bundle;

import com.netease.nimlib.sdk.mixpush.MixPushService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

final class MixPushServiceImpl implements MixPushService {
    @Override
    public boolean isFCMIntent(Intent intent) {
        return intent != null && intent.hasExtra("google.message_id");
    }

    @Override
    public String parseFCMPayload(Intent intent) {
        Map<String, String> payload = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                if (v instanceof String) payload.put(key, (String) v);
            }
        }
        return new JSONObject(payload).toString();
    }
}
