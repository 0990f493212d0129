/*
 * Reads a JSON seed file with Gson into a Seed, then indexes its entities by id into
 * insertion-ordered maps and lists, which hold all later in-memory state: follows as
 * "follower>followee" strings, and per-user favourite and subscription marks keyed "type:id",
 * seeded as type 1 with status 1. The query helpers work out counts on each call instead of
 * storing them. For example, a program's subscriber total is its seeded subscribesNum plus the
 * number of users whose "1:id" mark has status 1, and audio lists skip deleted entries and sort by
 * createTime, then id. The JSON builders turn each entity into a JsonObject. They build image URLs
 * under the files prefix from kind, id and size, and fill station entries with the current and
 * next schedule entry, chosen by comparing "HH:mm" start strings with the local time. A program's
 * type comes from walking parent links up from its first category, and is "4" when no category is
 * found.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The server's state: the seed read from data.json (field names as the app's models use them) and
 * everything users change afterwards. The JSON builders turn entities into the app's model shapes.
 */
final class Data {
    static final class Category {
        String id, nodeName, categoryType, parent;
        int group, nodeSort;
    }

    static final class Program {
        int id, playOrder, listenNum, subscribesNum, downloadNum;
        String programName, compere, programDetails, tags, userId;
        List<String> cids = new ArrayList<>();
        long createTime;
        boolean deleted;
    }

    static final class Audio {
        int id, programId, duration, listenNum, downloadNum, collectNum;
        String title, userId, description, filePath, logo;
        long createTime, size;
        boolean deleted;
    }

    static final class Station {
        int id, pid, recommend, hotNum, listenNum;
        String tvname, scope, sortNum, epg;
    }

    static final class Special {
        int id;
        String specialTitle, specialSubTitle, specialDesc, recommandType;
        List<Integer> items = new ArrayList<>();
        long updateTime;
    }

    static final class User {
        String userId, username, email, phone, password, nickName, guid, headImgUrl, userBackgroundUrl, userIntro, isVip;
        final Map<String, String> thirdParty = new HashMap<>();
    }

    static final class Comment {
        int id, quote;
        Integer docId;
        String docUrl, user_id, uname, comment_contents;
        long create_time;
    }

    static final class Message {
        String userId, fromUserId, msgContent;
        long createTime;
    }

    /** A favourite (type 1 audio, 2 live) or a subscription (type 1 program) with its last change. */
    static final class Mark {
        int type, id, status;
        long time;

        Mark(int type, int id, int status, long time) {
            this.type = type;
            this.id = id;
            this.status = status;
            this.time = time;
        }
    }

    /** A publishing request from ugc_getid; done once the file arrived. */
    static final class Ugc {
        String rid, userId, rtype, title, desc, dir, url;
        boolean done;
        int resourceId;
    }

    /** data.json as Gson reads it. */
    static final class Seed {
        JsonObject appVersion;
        String startPage;
        List<Category> categories;
        List<Program> programs;
        List<Audio> audios;
        List<Station> stations;
        JsonArray provinces, cards, banners, hotBoards, hotWords;
        Map<String, List<List<String>>> schedules;
        List<Special> specials;
        List<User> users;
        Map<String, String> bindings;
        List<List<String>> follows;
        Map<String, List<Integer>> subscriptions, favorites;
        List<Comment> comments;
        List<Message> messages;
    }

    final Seed seed;
    final String files;
    final Map<Integer, Program> programs = new LinkedHashMap<>();
    final Map<Integer, Audio> audios = new LinkedHashMap<>();
    final Map<Integer, Station> stations = new LinkedHashMap<>();
    final Map<Integer, Special> specials = new LinkedHashMap<>();
    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> bindings = new HashMap<>();
    final Set<String> follows = new LinkedHashSet<>();
    final Map<String, Map<String, Mark>> favorites = new HashMap<>();
    final Map<String, Map<String, Mark>> subscriptions = new HashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final Map<String, Integer> hotWords = new LinkedHashMap<>();
    final Map<String, Ugc> ugc = new LinkedHashMap<>();
    int nextId = 90000;

    Data(Path json, String files, String commentUrl) throws IOException {
        this.files = files;
        seed = new Gson().fromJson(new String(Files.readAllBytes(json), StandardCharsets.UTF_8), Seed.class);
        seed.categories.forEach(c -> categories.put(c.id, c));
        seed.programs.forEach(p -> programs.put(p.id, p));
        seed.audios.forEach(a -> audios.put(a.id, a));
        seed.stations.forEach(s -> stations.put(s.id, s));
        seed.specials.forEach(s -> specials.put(s.id, s));
        seed.users.forEach(u -> users.put(u.userId, u));
        bindings.putAll(seed.bindings);
        seed.follows.forEach(f -> follows.add(f.get(0) + ">" + f.get(1)));
        long t = Api.now() - 86400;
        seed.subscriptions.forEach((u, ids) -> ids.forEach(id -> marks(subscriptions, u).put("1:" + id, new Mark(1, id, 1, t))));
        seed.favorites.forEach((u, ids) -> ids.forEach(id -> marks(favorites, u).put("1:" + id, new Mark(1, id, 1, t))));
        for (Comment c : seed.comments) {
            c.id = comments.size() + 1;
            c.docUrl = String.format(commentUrl, c.docId);
            comments.add(c);
        }
        messages.addAll(seed.messages);
        seed.hotWords.forEach(w -> hotWords.put(w.getAsJsonObject().get("hotWord").getAsString(), w.getAsJsonObject().get("count").getAsInt()));
    }

    static Map<String, Mark> marks(Map<String, Map<String, Mark>> all, String owner) {
        return all.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    // ---- queries ----

    List<Audio> audiosOf(int programId, boolean newestFirst) {
        Comparator<Audio> c = Comparator.comparingLong((Audio a) -> a.createTime).thenComparingInt(a -> a.id);
        return audios.values().stream().filter(a -> a.programId == programId && !a.deleted)
                .sorted(newestFirst ? c.reversed() : c).collect(Collectors.toList());
    }

    Audio latest(Program p) {
        List<Audio> l = audiosOf(p.id, true);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The root category of a program's first category: its categoryType decides book ("1") or not. */
    String programType(Program p) {
        Category c = p.cids.isEmpty() ? null : categories.get(p.cids.get(0));
        while (c != null && c.parent != null) c = categories.get(c.parent);
        return c == null ? "4" : c.categoryType;
    }

    boolean inCategory(Program p, String cid) {
        for (String c : p.cids)
            for (Category n = categories.get(c); n != null; n = n.parent == null ? null : categories.get(n.parent))
                if (n.id.equals(cid)) return true;
        return false;
    }

    List<Program> livePrograms() {
        return programs.values().stream().filter(p -> !p.deleted).collect(Collectors.toList());
    }

    long subscriberCount(int pid) {
        return subscriptions.values().stream().filter(m -> { Mark k = m.get("1:" + pid); return k != null && k.status == 1; }).count();
    }

    long collectCount(int type, int id) {
        return favorites.values().stream().filter(m -> { Mark k = m.get(type + ":" + id); return k != null && k.status == 1; }).count();
    }

    // ---- JSON in the app's model shapes ----

    String img(String kind, Object id, int w, int h) {
        return files + "/img/" + kind + "/" + id + "_" + w + "x" + h + ".png";
    }

    JsonObject program(Program p) {
        JsonObject o = new JsonObject();
        Audio last = latest(p);
        int count = audiosOf(p.id, true).size();
        long subs = p.subscribesNum + subscriberCount(p.id);
        int collect = audiosOf(p.id, true).stream().mapToInt(a -> a.collectNum + (int) collectCount(1, a.id)).sum();
        o.addProperty("id", p.id);
        o.addProperty("programName", p.programName);
        o.addProperty("shortName", p.programName);
        o.addProperty("programDetails", p.programDetails);
        // the recommendation blurb that recommended lists show (ProgramListFragment)
        o.addProperty("reProgramDetails", p.programDetails);
        o.addProperty("reProgramDetails", p.programDetails);
        o.addProperty("compere", p.compere);
        o.addProperty("operator", p.compere);
        o.addProperty("creator", p.compere);
        o.addProperty("tags", p.tags);
        o.addProperty("programLogo", img("program", p.id, 100, 100));
        o.addProperty("thumbnail", img("program", p.id, 100, 100));
        for (int[] s : new int[][]{{100, 100}, {180, 240}, {194, 194}, {297, 194}, {370, 370}, {640, 640}})
            o.addProperty("img" + s[0] + "_" + s[1], img("program", p.id, s[0], s[1]));
        o.addProperty("createTime", p.createTime);
        o.addProperty("updateTime", last == null ? p.createTime : last.createTime);
        o.addProperty("resourceNum", count);
        o.addProperty("resourceTitle", last == null ? "" : last.title);
        o.addProperty("resourceCreateTime", String.valueOf(last == null ? p.createTime : last.createTime));
        o.addProperty("listenNum", p.listenNum);
        o.addProperty("listenNumShow", p.listenNum);
        o.addProperty("subscribesNum", subs);
        o.addProperty("subscribesNumShow", subs);
        o.addProperty("collectionNum", collect);
        o.addProperty("collectionNumShow", collect);
        o.addProperty("downloadNum", p.downloadNum);
        o.addProperty("downloadNumShow", p.downloadNum);
        o.addProperty("conversationNum", comments.stream().filter(c -> c.docId != null && audios.containsKey(c.docId) && audios.get(c.docId).programId == p.id).count());
        o.addProperty("playOrder", p.playOrder);
        o.addProperty("programType", programType(p));
        o.addProperty("isYss", "1".equals(programType(p)) ? 1 : 2);
        o.addProperty("programStatus", "1");
        User u = p.userId == null ? null : users.get(p.userId);
        if (u != null) {
            o.addProperty("userId", u.userId);
            o.addProperty("ugcUser", u.nickName);
            o.addProperty("comfrom", u.nickName);
            o.addProperty("headImgUrl", head(u));
        }
        return o;
    }

    JsonArray streams(Audio a) {
        JsonArray l = new JsonArray();
        if (a.filePath != null) {
            l.add(stream("64_mp3_mp3", a.filePath, a.size, 1));
        } else {
            l.add(stream("64_mp3_mp3", files + "/audio/" + a.id + ".mp3", Media.mp3Size(a.duration, false), 1));
            l.add(stream("128_mp3_mp3", files + "/audio/" + a.id + "_high.mp3", Media.mp3Size(a.duration, true), 0));
        }
        return l;
    }

    private static JsonObject stream(String key, String url, long size, int isDefault) {
        JsonObject s = new JsonObject();
        s.addProperty("audioStream", key);
        s.addProperty("filePath", url);
        s.addProperty("size", size);
        s.addProperty("isDefault", isDefault);
        return s;
    }

    JsonObject audio(Audio a) {
        Program p = programs.get(a.programId);
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("oldResourceId", a.id);
        o.addProperty("title", a.title);
        o.addProperty("programId", a.programId);
        o.addProperty("programName", p == null ? "" : p.programName);
        o.addProperty("duration", a.duration);
        List<Audio> all = audiosOf(a.programId, false);
        o.addProperty("episode", all.indexOf(a) + 1);
        o.addProperty("createTime", a.createTime);
        o.addProperty("publishTime", a.createTime);
        o.addProperty("updateTime", a.createTime);
        o.addProperty("description", a.description != null ? a.description : p == null ? "" : p.programDetails);
        o.addProperty("tags", p == null ? "" : p.tags);
        o.addProperty("compere", p == null ? "" : p.compere);
        o.addProperty("creator", p == null ? "" : p.compere);
        o.addProperty("operator", p == null ? "" : p.compere);
        o.addProperty("source", a.userId == null ? "fm" : "ugc");
        Object key = p == null ? "a" + a.id : p.id;
        String kind = p == null ? "audio" : "program";
        for (int[] s : new int[][]{{100, 100}, {180, 240}, {194, 194}, {297, 194}, {370, 370}, {640, 640}})
            o.addProperty("img" + s[0] + "_" + s[1], a.logo != null ? a.logo : img(kind, key, s[0], s[1]));
        o.addProperty("smallPictureUrl", img(kind, key, 100, 100));
        o.addProperty("middlePictureUrl", img(kind, key, 297, 194));
        o.addProperty("bigPictureUrl", img(kind, key, 640, 640));
        o.addProperty("programLogo", img(kind, key, 100, 100));
        o.addProperty("program100_100", img(kind, key, 100, 100));
        o.add("audiolist", streams(a));
        int collect = a.collectNum + (int) collectCount(1, a.id);
        o.addProperty("listenNumShow", String.valueOf(a.listenNum));
        o.addProperty("collectNumShow", String.valueOf(collect));
        o.addProperty("downloadNumShow", String.valueOf(a.downloadNum));
        o.addProperty("leadNumShow", String.valueOf(collect));
        o.addProperty("watchingNum", a.listenNum);
        o.addProperty("isVideo", 0);
        o.addProperty("videoUrl", "");
        return o;
    }

    JsonObject live(Station s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("pid", s.pid);
        o.addProperty("tvname", s.tvname);
        o.addProperty("tvlogo", img("live", s.id, 100, 100));
        o.addProperty("img100_100", img("live", s.id, 100, 100));
        o.addProperty("img194_194", img("live", s.id, 194, 194));
        o.addProperty("img297_194", img("live", s.id, 297, 194));
        o.addProperty("androidstream", files + "/live/" + s.id + ".mp3");
        o.addProperty("androidtvurl", files + "/live/" + s.id + ".mp3");
        o.addProperty("listenNumShow", String.valueOf(s.hotNum + s.listenNum));
        o.addProperty("collectNumShow", String.valueOf(collectCount(2, s.id)));
        o.addProperty("hotNum", s.hotNum + s.listenNum);
        o.addProperty("sortNum", s.sortNum);
        JsonObject e = nowNext(s);
        for (String k : e.keySet()) o.add(k, e.get(k));
        return o;
    }

    /** The programme guide of a station for today, the running entry marked playing = "1". */
    JsonArray epg(Station s) {
        List<List<String>> l = seed.schedules.get(s.epg);
        int cur = current(l);
        JsonArray a = new JsonArray();
        for (int i = 0; i < l.size(); i++) {
            JsonObject e = new JsonObject();
            e.addProperty("pname", l.get(i).get(1));
            e.addProperty("beginTime", l.get(i).get(0));
            e.addProperty("endTime", i + 1 < l.size() ? l.get(i + 1).get(0) : "24:00");
            e.addProperty("playing", i == cur ? "1" : "0");
            a.add(e);
        }
        return a;
    }

    JsonObject nowNext(Station s) {
        List<List<String>> l = seed.schedules.get(s.epg);
        int cur = current(l);
        List<String> next = l.get((cur + 1) % l.size());
        JsonObject e = new JsonObject();
        e.addProperty("nowEpg", l.get(cur).get(1));
        e.addProperty("nowStartTime", l.get(cur).get(0));
        e.addProperty("nextEpg", next.get(1));
        e.addProperty("nextStartTime", next.get(0));
        return e;
    }

    private static int current(List<List<String>> l) {
        String now = LocalTime.now().toString().substring(0, 5);
        int cur = 0;
        for (int i = 0; i < l.size(); i++) if (l.get(i).get(0).compareTo(now) <= 0) cur = i;
        return cur;
    }

    JsonObject special(Special s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(s.id));
        o.addProperty("specialTitle", s.specialTitle);
        o.addProperty("reSpecialTitle", s.specialTitle);
        o.addProperty("specialSubTitle", s.specialSubTitle);
        o.addProperty("specialDesc", s.specialDesc);
        o.addProperty("reSpecialDesc", s.specialSubTitle);
        o.addProperty("recommandType", s.recommandType);
        o.addProperty("androidLogo", img("special", s.id, 640, 292));
        o.addProperty("recommendLogo", img("special", s.id, 194, 194));
        o.addProperty("img194_194", img("special", s.id, 194, 194));
        o.addProperty("img640_292", img("special", s.id, 640, 292));
        o.addProperty("img640_640", img("special", s.id, 640, 640));
        o.addProperty("updateTime", s.updateTime);
        o.addProperty("resourceNum", String.valueOf(s.items.size()));
        return o;
    }

    JsonObject cardProgram(Program p) {
        JsonObject o = new JsonObject();
        Audio a = latest(p);
        o.addProperty("id", String.valueOf(p.id));
        o.addProperty("programName", p.programName);
        o.addProperty("recProgramName", p.programName);
        o.addProperty("programLogo", img("program", p.id, 100, 100));
        o.addProperty("image", img("program", p.id, 640, 640));
        o.addProperty("img194_194", img("program", p.id, 194, 194));
        o.addProperty("img297_194", img("program", p.id, 297, 194));
        o.addProperty("middlePictureUrl", img("program", p.id, 297, 194));
        o.addProperty("isYss", "1".equals(programType(p)) ? "1" : "2");
        o.addProperty("updateTime", a == null ? p.createTime : a.createTime);
        if (a != null) {
            o.addProperty("resourceid", a.id);
            o.addProperty("resourceTitle", a.title);
            o.addProperty("duration", a.duration);
            o.add("audiolist", streams(a));
        }
        return o;
    }

    JsonObject cardResource(Audio a) {
        Program p = programs.get(a.programId);
        JsonObject o = new JsonObject();
        Object key = p == null ? "a" + a.id : p.id;
        String kind = p == null ? "audio" : "program";
        o.addProperty("id", String.valueOf(a.id));
        o.addProperty("programId", String.valueOf(a.programId));
        o.addProperty("title", a.title);
        o.addProperty("reTitle", a.title);
        o.addProperty("programName", p == null ? "" : p.programName);
        o.addProperty("img100_100", img(kind, key, 100, 100));
        o.addProperty("img194_194", img(kind, key, 194, 194));
        o.addProperty("img297_194", img(kind, key, 297, 194));
        o.addProperty("middlePictureUrl", img(kind, key, 297, 194));
        o.addProperty("isYss", p != null && "1".equals(programType(p)) ? "1" : "2");
        o.addProperty("updateTime", String.valueOf(a.createTime));
        o.addProperty("duration", a.duration);
        o.add("audiolist", streams(a));
        return o;
    }

    JsonObject cardTv(Station s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("tvName", s.tvname);
        o.addProperty("reTvName", s.tvname);
        o.addProperty("tvLogo", img("live", s.id, 100, 100));
        o.addProperty("androidstream", files + "/live/" + s.id + ".mp3");
        o.addProperty("img194_194", img("live", s.id, 194, 194));
        o.addProperty("img297_194", img("live", s.id, 297, 194));
        o.addProperty("updateTime", Api.now());
        return o;
    }

    String head(User u) {
        return u.headImgUrl != null ? u.headImgUrl : img("user", u.userId, 100, 100);
    }

    /** relationType of target as seen by viewer: 1 viewer follows, 2 target follows viewer, 3 both, 0 none. */
    String relation(String viewer, String target) {
        boolean a = follows.contains(viewer + ">" + target), b = follows.contains(target + ">" + viewer);
        return a && b ? "3" : a ? "1" : b ? "2" : "0";
    }

    JsonObject user(User u, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.userId);
        o.addProperty("nickName", u.nickName);
        o.addProperty("username", u.username);
        o.addProperty("guid", u.guid);
        o.addProperty("headImgUrl", head(u));
        o.addProperty("userBackgroundUrl", u.userBackgroundUrl != null ? u.userBackgroundUrl : img("userbg", u.userId, 640, 360));
        o.addProperty("userIntro", u.userIntro == null ? "" : u.userIntro);
        o.addProperty("isVip", u.isVip == null ? "0" : u.isVip);
        o.addProperty("followNum", String.valueOf(follows.stream().filter(f -> f.startsWith(u.userId + ">")).count()));
        o.addProperty("fansNum", String.valueOf(follows.stream().filter(f -> f.endsWith(">" + u.userId)).count()));
        o.addProperty("resourceNum", String.valueOf(audios.values().stream().filter(a -> u.userId.equals(a.userId) && !a.deleted).count()));
        o.addProperty("subscribesNum", String.valueOf(marks(subscriptions, u.userId).values().stream().filter(m -> m.status == 1).count()));
        o.addProperty("collectionNum", String.valueOf(marks(favorites, u.userId).values().stream().filter(m -> m.status == 1).count()));
        o.addProperty("relationType", viewer == null ? "0" : relation(viewer, u.userId));
        return o;
    }
}
