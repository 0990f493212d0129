// Stands in for ShareSDK's Platform: sign-in and sharing answered from the local test identities in
// <stubs.dir>/sharesdk-identities.json (uid, token, nickname, icon, gender, expiresIn, friends per platform).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Platform {
    public static final int ACTION_GETTING_FRIEND_LIST = 2;
    public static final int ACTION_FOLLOWING_USER = 6;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;
    public static final int SHARE_MUSIC = 5;

    /** Every completed share / follow / friend-list request as {platform name, action, what was sent}. */
    public static final List<Object[]> SENT = Collections.synchronizedList(new ArrayList<Object[]>());
    private static final Map<String, PlatformDb> ACCOUNTS = new HashMap<String, PlatformDb>();

    private final String name, nickKey, iconKey;
    private PlatformActionListener listener;

    /** nickKey / iconKey: the keys this platform's user info carries the nickname and avatar under. */
    protected Platform(String name, String nickKey, String iconKey) {
        this.name = name;
        this.nickKey = nickKey;
        this.iconKey = iconKey;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        synchronized (ACCOUNTS) {
            PlatformDb db = ACCOUNTS.get(name);
            if (db == null) {
                db = new PlatformDb();
                ACCOUNTS.put(name, db);
            }
            return db;
        }
    }

    public boolean isAuthValid() {
        return getDb().isValid();
    }

    public void removeAccount() {
        getDb().clear();
    }

    public void setPlatformActionListener(PlatformActionListener l) {
        listener = l;
    }

    /** Signs in with this platform's test identity and answers its user info. */
    public void showUser(String account) {
        // Answers from the local identities file and never contacts the platform, unlike ShareSDK,
        // which fetches the user from the platform's service. A missing file, a missing entry or a
        // parse error ends in onError.
        JsonObject id = identity();
        if (id == null) {
            fail(ACTION_USER_INFOR);
            return;
        }
        getDb().signIn(str(id, "uid"), str(id, "token"), str(id, "nickname"), str(id, "icon"), str(id, "gender"),
                id.has("expiresIn") ? id.get("expiresIn").getAsLong() : 0);
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", str(id, "uid"));
        res.put(nickKey, str(id, "nickname"));
        res.put(iconKey, str(id, "icon"));
        res.put("gender", str(id, "gender"));
        complete(ACTION_USER_INFOR, res);
    }

    /**
     * Only records the share in SENT and reports ret 0. ShareSDK posts the share to the platform
     * instead.
     */
    public void share(ShareParams sp) {
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("ret", 0);
        send(ACTION_SHARE, sp, res);
    }

    public void followFriend(String account) {
        send(ACTION_FOLLOWING_USER, account, new HashMap<String, Object>());
    }

    /** Answers page `page` (from 0) of `count` friends of the test identity under "users". */
    @SuppressWarnings("unchecked")
    public void listFriend(int count, int page, String account) {
        JsonObject id = identity();
        ArrayList<HashMap<String, Object>> users = new ArrayList<HashMap<String, Object>>();
        JsonArray friends = id != null && id.has("friends") ? id.getAsJsonArray("friends") : new JsonArray();
        for (int i = page * count; i < friends.size() && i < (page + 1) * count; i++) {
            users.add(new Gson().fromJson(friends.get(i), HashMap.class));
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("users", users);
        send(ACTION_GETTING_FRIEND_LIST, new int[]{count, page}, res);
    }

    /** The error a request on a platform without a test identity ends in. */
    protected Throwable notAvailable() {
        return new Throwable("no test identity for " + name + " in " + identitiesFile());
    }

    private void send(int action, Object sent, HashMap<String, Object> res) {
        if (identity() == null) {
            fail(action);
            return;
        }
        SENT.add(new Object[]{name, action, sent});
        complete(action, res);
    }

    private void complete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener l = listener;
        if (l != null) {
            post(new Runnable() {
                public void run() {
                    l.onComplete(Platform.this, action, res);
                }
            });
        }
    }

    private void fail(final int action) {
        final PlatformActionListener l = listener;
        if (l != null) {
            post(new Runnable() {
                public void run() {
                    l.onError(Platform.this, action, notAvailable());
                }
            });
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static File identitiesFile() {
        return new File(System.getProperty("stubs.dir", "stubs"), "sharesdk-identities.json");
    }

    private JsonObject identity() {
        try (Reader in = new InputStreamReader(Files.newInputStream(identitiesFile().toPath()), StandardCharsets.UTF_8)) {
            JsonElement id = JsonParser.parseReader(in).getAsJsonObject().get(name);
            return id != null && id.isJsonObject() ? id.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    public static class ShareParams {
        public String text, title, titleUrl, url, imageUrl, site, siteUrl, musicUrl;
        public int shareType;

        public void setText(String text) { this.text = text; }

        public void setTitle(String title) { this.title = title; }

        public void setTitleUrl(String titleUrl) { this.titleUrl = titleUrl; }

        public void setUrl(String url) { this.url = url; }

        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

        public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }

        public void setMusicUrl(String musicUrl) { this.musicUrl = musicUrl; }

        public void setShareType(int shareType) { this.shareType = shareType; }
    }
}
