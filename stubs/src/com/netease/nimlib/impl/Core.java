// Stand-in for the NetEase IM SDK (a closed cloud service): in-memory, one device.
// Core holds what the IM server would: users, teams, and one store (history, recent contacts,
// system messages) per account; the logged-in account sees its own store.
package com.netease.nimlib.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.misc.DirCacheFileType;
import com.netease.nimlib.sdk.misc.MiscService;
import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.SystemMessageService;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.uinfo.UserService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Core {
    public static volatile StatusCode status = StatusCode.UNLOGIN;
    public static boolean notify = true;
    public static StatusBarNotificationConfig notifyConfig;
    static String account;
    static final Handler main = new Handler(Looper.getMainLooper());
    static final Map<String, Store> stores = new HashMap<>();
    static final Map<String, TeamRec> teams = new LinkedHashMap<>();
    static final Map<String, UserRec> users = new HashMap<>();
    /** Per message uuid, the accounts that sent a read receipt. */
    static final Map<String, Set<String>> acks = new HashMap<>();
    private static long lastId = 100000;
    private static Context context;
    private static SDKOptions options;
    private static final Map<Class<?>, Object> services = new HashMap<>();
    private static final Map<String, List<Observer<?>>> observers = new HashMap<>();

    static {
        AuthServiceImpl auth = new AuthServiceImpl();
        MsgServiceImpl msg = new MsgServiceImpl();
        TeamServiceImpl team = new TeamServiceImpl();
        services.put(AuthService.class, auth);
        services.put(AuthServiceObserver.class, auth);
        services.put(MsgService.class, msg);
        services.put(MsgServiceObserve.class, msg);
        services.put(TeamService.class, team);
        services.put(TeamServiceObserver.class, team);
        services.put(SystemMessageService.class, new SystemMessageServiceImpl());
        services.put(UserService.class, new UserServiceImpl());
        services.put(MiscService.class, new MiscServiceImpl());
        services.put(MixPushService.class, new MixPushServiceImpl());
    }

    public static void init(Context c, LoginInfo info, SDKOptions o) {
        context = c.getApplicationContext();
        options = o != null ? o : new SDKOptions();
        if (notifyConfig == null) notifyConfig = options.statusBarNotificationConfig;
        // Any non-empty account and token log in at once here, with no server check, unlike the
        // real SDK, which authenticates an auto-login against the IM server.
        if (info != null && info.getAccount() != null && !info.getAccount().isEmpty()
                && info.getToken() != null && !info.getToken().isEmpty()) {
            login(info.getAccount());
        }
    }

    public static <T> T service(Class<T> clazz) {
        Object s = services.get(clazz);
        if (s == null) throw new IllegalArgumentException("no IM service " + clazz.getName());
        return clazz.cast(s);
    }

    public static String account() {
        return account;
    }

    static synchronized long newId() {
        return ++lastId;
    }

    /**
     * Status jumps straight to LOGINED in one event, with no connecting or logging-in steps before
     * it as the real SDK reports.
     */
    static void login(String acc) {
        account = acc;
        user(acc);
        status = StatusCode.LOGINED;
        fire("online", status);
    }

    static void logout() {
        account = null;
        status = StatusCode.UNLOGIN;
        fire("online", status);
    }

    /** The store of the logged-in account, or null. */
    static Store me() {
        return account == null ? null : store(account);
    }

    static Store store(String acc) {
        Store s = stores.get(acc);
        if (s == null) stores.put(acc, s = new Store());
        return s;
    }

    static UserRec user(String acc) {
        UserRec u = users.get(acc);
        if (u == null) users.put(acc, u = new UserRec(acc));
        return u;
    }

    static Set<String> acks(String uuid) {
        Set<String> s = acks.get(uuid);
        if (s == null) acks.put(uuid, s = new HashSet<>());
        return s;
    }

    private static File root() {
        if (options != null && options.sdkStorageRootPath != null) return new File(options.sdkStorageRootPath);
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(base, "nim");
    }

    /** Directory of one kind of file; "server" holds the copies that stand for uploads. */
    public static String dir(Object type) {
        File d = new File(root(), type.toString().toLowerCase());
        d.mkdirs();
        return d.getPath();
    }

    static List<File> files(DirCacheFileType type) {
        List<File> out = new ArrayList<>();
        File[] fs = new File(dir(type)).listFiles();
        if (fs != null) for (File f : fs) if (f.isFile()) out.add(f);
        return out;
    }

    static boolean copy(String src, String dst) {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            new File(dst).delete();
            return false;
        }
    }

    static synchronized void observe(String key, Observer<?> o, boolean register) {
        List<Observer<?>> list = observers.get(key);
        if (list == null) observers.put(key, list = new ArrayList<>());
        list.remove(o);
        if (register) list.add(o);
    }

    /** Calls the observers of key on the main looper. */
    @SuppressWarnings("unchecked")
    static synchronized <T> void fire(String key, final T event) {
        List<Observer<?>> list = observers.get(key);
        if (list == null) return;
        for (final Observer<?> o : new ArrayList<>(list)) {
            main.post(() -> ((Observer<T>) o).onEvent(event));
        }
    }
}
