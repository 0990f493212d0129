package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import stubserver.Data.Audio;
import stubserver.Data.Category;
import stubserver.Data.Mark;
import stubserver.Data.Program;
import stubserver.Data.Special;
import stubserver.Data.Station;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

/** The app's requests, routed by the strings.xml values its URLs are built from. Runs under the Data lock. */
final class Api {
    static final int PAGE = 5;
    /** Episodes come 50 a page: ProgramDetailBookActivity's page tabs and numbers count by 50. */
    static final int EPISODE_PAGE = 50;
    static final long TOKEN_LIFE_MS = 2 * 3600 * 1000L;
    /** The names RequestTool signs (sendRequest, add, updateResource, updateResourceProgram). */
    private static final Set<String> SIGNED = new HashSet<>(Arrays.asList("getCardList", "getCardById", "getTvInfo",
            "setMyProgram", "getSpecialDetail", "getSpecialDetail611", "getHotDetailPlay", "getSearchHot", "getSearch",
            "getProgramList", "getProgramDetail610", "followOperation_610", "getProgramAudioList_613", "getLiveList",
            "getLiveCityList", "changeSub", "getMySubscription", "getMyFavorites", "changeCollect", "getMyPublish",
            "getResourceList", "isResourceUpdate", "getUpdateResourceList", "ugcOperate", "getCardDetails",
            "getResourceDetails", "getResourceDetailsOld", "login", "checkVersion", "getPlayListByDirection",
            "getProPlayList_613", "report", "saveData", "getTvDetails", "getSubListByDevicename", "userDataUpdate_610",
            "getSpecialResList_611", "add", "updateResource", "updateResourceProgram"));
    private static final Map<Integer, String> MSG = Map.of(1001, "appid为空", 1002, "sign为空", 1003, "token为空",
            1004, "appid错误", 1005, "token过期", 1006, "token错误", 1007, "签名错误", 1008, "timestamp为空");
    /** The salt the app's comment skey starts with (RequestTool.getCommentSkey). */
    private static final String COMMENT_SALT = "YOUR_COMMENT_SALT";

    private final StubServer srv;
    private final Data d;
    private final Map<String, String> str;
    private final String dBase, sBase, baseHost;
    private final Map<String, String> byFile = new HashMap<>(), byUrl = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>(), captchas = new HashMap<>(), deviceTokens = new LinkedHashMap<>();
    final List<String> stats = new ArrayList<>(), saveData = new ArrayList<>(), reports = new ArrayList<>(), shares = new ArrayList<>();
    volatile String lastCaptcha;

    Api(StubServer srv) {
        this.srv = srv;
        d = srv.data;
        str = srv.strings;
        URI dUri = URI.create(str.get("d_base_url")), sUri = URI.create(str.get("s_base_url"));
        dBase = dUri.getPath();
        sBase = sUri.getPath();
        baseHost = sUri.getHost();
        for (Map.Entry<String, String> e : str.entrySet()) {
            String v = e.getValue();
            String noQuery = v.replaceFirst("\\?.*", "");
            if (v.startsWith("http") && !noQuery.contains("%")) {
                URI u = URI.create(noQuery);
                byUrl.put(u.getHost() + u.getPath(), e.getKey());
            } else if (v.matches("[\\w.]+\\.html(\\?.*)?")) {
                byFile.put(v.replaceFirst("\\?.*", ""), e.getKey());
            }
        }
        byUrl.remove(dUri.getHost() + dBase);
        byUrl.remove(baseHost + sBase);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    // ---- routing ----

    Res handle(Req r) {
        String name = byUrl.get(r.host + r.path);
        String[] args = new String[0];
        if (name == null && r.host.equals(baseHost)) {
            for (String base : new String[]{dBase, sBase}) {
                if (!r.path.startsWith(base)) continue;
                String rest = r.path.substring(base.length());
                if (rest.contains("/")) {
                    args = rest.split("/", -1);
                    name = "/" + args[args.length - 1].replace(".html", "");
                } else {
                    name = byFile.get(rest);
                }
            }
            if (r.path.equals("/ugc/callback")) name = "ugcCallback";
            if (name == null && (r.path.startsWith(dBase) || r.path.startsWith(sBase))) {
                Res nf = Res.text("no such request: " + r.path);
                nf.status = 404;
                return nf;
            }
        }
        if (name == null) return null;
        if (SIGNED.contains(name)) {
            Integer c = checkSign(r);
            if (c != null) return err(c, MSG.get(c));
        }
        try {
            return call(name, r, args);
        } catch (RuntimeException e) {
            return err(1, "参数错误: " + e.getMessage());
        }
    }

    private Integer checkSign(Req r) {
        String appid = r.p("appid"), sign = r.p("sign"), token = r.p("token");
        if (appid.isEmpty()) return 1001;
        if (!appid.equals(str.get("appid"))) return 1004;
        if (sign.isEmpty()) return 1002;
        if (r.p("timestamp").isEmpty()) return 1008;
        List<String[]> l = r.pairs.stream().filter(kv -> !kv[0].equals("sign")).sorted(Comparator.comparing(kv -> kv[0])).collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (String[] kv : l) sb.append(kv[0]).append('=').append(kv[1]).append('&');
        if (!md5(sb + str.get("appkey")).toUpperCase(Locale.US).equals(sign)) return 1007;
        if (token.isEmpty()) return 1003;
        Long exp = tokens.get(token);
        if (exp == null) return 1006;
        return exp < System.currentTimeMillis() ? 1005 : null;
    }

    private Res call(String name, Req r, String[] a) {
        switch (name) {
            // ---- token, setting ----
            case "refreshToken": {
                JsonObject o = new JsonObject();
                boolean good = r.p("appid").equals(str.get("appid")) && r.p("appkey").equals(str.get("appkey"));
                o.addProperty("code", good ? 0 : 1004);
                o.addProperty("msg", good ? "success" : MSG.get(1004));
                if (good) {
                    String t = hex(24);
                    tokens.put(t, System.currentTimeMillis() + TOKEN_LIFE_MS);
                    o.addProperty("data", t);
                }
                return Res.json(o);
            }
            case "checkVersion": {
                String latest = d.seed.appVersion.get("version").getAsString();
                boolean old = compareVersions(r.p("version"), latest) < 0;
                return ok(obj("isCurrent", old ? "2" : "1", "version", latest, "downloadurl", old ? d.seed.appVersion.get("downloadurl").getAsString() : ""));
            }
            case "getStartPage":
                return ok(obj("img1134_750", d.seed.startPage));
            case "ifeng_statistic_url": {
                // only statistics signed as com.tortemex.signature.UrlSigner signs them are recorded
                if (r.query == null || !StatSignature.verify(r.query)) {
                    Res bad = Res.text("bad sign");
                    bad.status = 403;
                    return bad;
                }
                stats.add(r.query);
                return Res.text("ok");
            }
            case "report":
                reports.add(r.p("jd"));
                return ok(new JsonObject());
            case "saveData":
                return saveData(r);
            case "getShare_610":
                shares.add(r.p("synctype") + " " + r.p("resourceid"));
                return ok(new JsonObject());
            case "getShareWeiboImage":
                return ok(new com.google.gson.JsonPrimitive(d.img("share", "weibo" + (now() / 86400), 640, 640)));
            // ---- home, categories, lists ----
            case "getCardList":
                return ok(map(d.seed.cards, c -> card(c.getAsJsonObject(), false)));
            case "getCardById":
                return cardsById(r.p("cid"));
            case "getCardDetails": {
                JsonObject c = cardDef(r.p("cid"));
                if (c == null) return err(1, "卡片不存在");
                List<JsonObject> items = cardItems(c, true);
                JsonObject o = obj("id", r.p("cid"), "cardListCount", items.size());
                o.add("cardList", arr(page(items, r.num("pagenum", 1), PAGE)));
                return ok(o);
            }
            case "getBanner":
                return ok(banners());
            case "getCategory":
                return ok(categories());
            case "getSecondCategory": {
                String cid = r.p("cid");
                return ok(arr(d.categories.values().stream().filter(c -> cid.equals(c.parent)).map(this::node).collect(Collectors.toList())));
            }
            case "getProgramList": {
                String[] keys = {"", "reList", "newList", "hotList"};
                int t = r.num("listtype", 3);
                if (t < 1 || t > 3) return err(1, "listtype错误");
                List<Program> l = sorted(d.livePrograms().stream().filter(p -> d.inCategory(p, r.p("cid"))).collect(Collectors.toList()), t);
                JsonObject o = obj(keys[t] + "Count", l.size());
                o.add(keys[t], arr(page(l, r.num("pagenum", 1), PAGE).stream().map(d::program).collect(Collectors.toList())));
                return ok(o);
            }
            case "getProgramDetails_610":
            case "getProgramDetail610": {
                Program p = d.programs.get(r.num(name.equals("getProgramDetails_610") ? "pid" : "programid", 0));
                return p == null || p.deleted ? err(1, "节目不存在") : ok(d.program(p));
            }
            case "getProgramAudioList_613": {
                List<Audio> l = d.audiosOf(r.num("pid", 0), !"2".equals(r.p("type")));
                return ok(countList("count", "list", page(l, r.num("pageNum", 1), EPISODE_PAGE).stream().map(d::audio).collect(Collectors.toList()), l.size()));
            }
            case "getResourceDetails": {
                Audio x = d.audios.get(r.num("rid", 0));
                return x == null || x.deleted ? err(1, "声音不存在") : ok(d.audio(x));
            }
            case "getResourceDetailsOld":
                return ok(arr(ids(r.p("rid")).stream().map(d.audios::get).filter(x -> x != null && !x.deleted).map(d::audio).collect(Collectors.toList())));
            case "getPlayListByDirection":
            case "getProPlayList_613":
                return playList(r, name.equals("getProPlayList_613") ? !"2".equals(r.p("type")) : true, name.equals("getPlayListByDirection") ? r.p("dir") : "2");
            case "getHotPlay":
                return ok(hotBoards());
            case "getHotDetailPlay": {
                JsonObject b = board(r.p("lbid"));
                if (b == null) return err(1, "榜单不存在");
                List<Program> l = boardPrograms(b);
                return ok(countList("programListCount", "programList", page(l, r.num("pagenum", 1), PAGE).stream().map(d::program).collect(Collectors.toList()), l.size()));
            }
            case "getSpecial": {
                List<Special> l = d.specials.values().stream().sorted(Comparator.comparingLong((Special s) -> s.updateTime).reversed()).collect(Collectors.toList());
                return ok(countList("specialCount", "specialList", page(l, r.num("pagenum", 1), PAGE).stream().map(d::special).collect(Collectors.toList()), l.size()));
            }
            case "getSpecialDetail":
            case "getSpecialDetail611":
                return specialDetail(d.specials.get(r.num("sid", 0)), r.num(name.equals("getSpecialDetail") ? "pagenum" : "pageNum", 1));
            case "getSpecialResList_611": {
                Special s = d.specials.get(r.num("sid", 0));
                if (s == null) return err(1, "专题不存在");
                int at = s.items.indexOf(r.num("rid", 0));
                List<Integer> next = s.items.subList(Math.min(s.items.size(), at + 1), s.items.size());
                return ok(countList("count", "resourceList", next.stream().limit(Math.max(1, r.num("num", 20))).map(d.audios::get)
                        .filter(x -> x != null && !x.deleted).map(d::audio).collect(Collectors.toList()), next.size()));
            }
            case "getSearchHot":
                return searchHot();
            case "getSearch":
                return search(r);
            // ---- live ----
            case "getLiveList":
                return liveList(r);
            case "getLiveCityList":
                return ok(d.seed.provinces);
            case "getTvInfo":
            case "getTvDetails": {
                Station s = d.stations.get(r.num("tvid", 0));
                if (s == null) return err(1, "电台不存在");
                JsonObject o = new JsonObject();
                o.add("tvinfo", d.live(s));
                o.add("tvepg", name.equals("getTvInfo") ? d.epg(s) : d.nowNext(s));
                return ok(o);
            }
            // ---- subscriptions, favourites, updates ----
            case "changeSub":
                return change(r, d.subscriptions, "statusSub");
            case "changeCollect":
                return change(r, d.favorites, "statusCol");
            case "getMySubscription":
                return ok(subscriptions(r.p("userid"), false));
            case "getSubListByDevicename":
                return ok(obj("list", subscriptions("device:" + r.p("devicename"), false)));
            case "/getMySubscription_610":
                return ok(subscriptions(a[0], true));
            case "getMyFavorites":
                return ok(favoritesOf(r.p("userid"), false));
            case "/getMyLike_610":
                return ok(favoritesOf(a[0], true));
            case "getResourceNum": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.p("pids")).getAsJsonArray()) {
                    int pid = e.getAsJsonObject().get("pid").getAsInt();
                    out.add(obj("programid", String.valueOf(pid), "count", String.valueOf(d.audiosOf(pid, true).size())));
                }
                return ok(out);
            }
            case "isResourceUpdate": {
                long since = Long.parseLong(r.p("uptime").isEmpty() ? "0" : r.p("uptime"));
                boolean any = false;
                for (JsonElement e : JsonParser.parseString(r.p("data")).getAsJsonArray()) {
                    Audio l = latestOf(e.getAsJsonObject().get("pid").getAsString());
                    any |= l != null && l.createTime > since;
                }
                return ok(new com.google.gson.JsonPrimitive(any ? 1 : 0));
            }
            case "getUpdateResourceList": {
                JsonArray out = new JsonArray();
                for (JsonElement e : JsonParser.parseString(r.p("data")).getAsJsonArray()) {
                    int pid = Integer.parseInt(e.getAsJsonObject().get("id").getAsString());
                    List<Audio> l = d.audiosOf(pid, true);
                    if (!d.programs.containsKey(pid)) continue;
                    JsonObject o = obj("programId", pid, "operateTime", l.isEmpty() ? 0 : l.get(0).createTime);
                    o.add("resourceList", arr(l.stream().limit(3).map(d::audio).collect(Collectors.toList())));
                    out.add(o);
                }
                return ok(out);
            }
            case "isExist_610": {
                boolean audio = !"2".equals(r.p("ac"));
                return ok(arr(ids(r.p("objid")).stream().filter(id -> audio ? d.audios.containsKey(id) && !d.audios.get(id).deleted
                        : d.programs.containsKey(id) && !d.programs.get(id).deleted).map(com.google.gson.JsonPrimitive::new).collect(Collectors.toList())));
            }
            default: {
                Res res = Users.call(this, d, name, r, a);
                if (res != null || !name.startsWith("/")) return res;
                Res nf = Res.text("no such request: " + r.path);
                nf.status = 404;
                return nf;
            }
        }
    }

    // ---- content helpers ----

    private JsonObject node(Category c) {
        boolean child = d.categories.values().stream().anyMatch(x -> c.id.equals(x.parent));
        return obj("id", c.id, "nodeName", c.nodeName, "nodeLogo", d.img("category", c.id, 100, 100), "categoryType", c.categoryType,
                "isChild", child ? "1" : "2", "nodeSort", c.nodeSort);
    }

    private JsonObject categories() {
        JsonArray list = new JsonArray();
        String[] names = {"风格", "场景", "内容"};
        for (int g = 0; g < 3; g++) {
            int group = g;
            JsonObject ch = obj("channelName", names[g]);
            ch.add("channelContent", arr(d.categories.values().stream().filter(c -> c.parent == null && c.group == group)
                    .sorted(Comparator.comparingInt(c -> c.nodeSort)).map(this::node).collect(Collectors.toList())));
            list.add(ch);
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        return o;
    }

    /** 1 recommended (most subscribed), 2 latest (newest episode), 3 hot (most listened). */
    private List<Program> sorted(List<Program> l, int how) {
        Comparator<Program> c = how == 1 ? Comparator.comparingLong(p -> d.subscriberCount(p.id) + p.subscribesNum)
                : how == 2 ? Comparator.comparingLong(p -> { Audio a = d.latest(p); return a == null ? p.createTime : a.createTime; })
                : Comparator.comparingInt(p -> p.listenNum);
        l.sort(c.reversed().thenComparingInt(p -> p.id));
        return l;
    }

    private JsonObject cardDef(String id) {
        for (JsonElement e : d.seed.cards) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private Res cardsById(String cid) {
        JsonArray out = new JsonArray();
        try {
            for (JsonElement e : JsonParser.parseString(cid).getAsJsonArray()) {
                JsonObject c = cardDef(e.getAsJsonObject().get("id").getAsString());
                if (c != null) out.add(card(c, true));
            }
        } catch (RuntimeException e) {
            return err(1, "cid错误");
        }
        return ok(out);
    }

    /** The items a card shows: its listed ids, or its category's content; as the details screen or the home list reads them. */
    private List<JsonObject> cardItems(JsonObject c, boolean details) {
        String type = c.get("sourceType").getAsString();
        String node = c.has("nodeId") ? c.get("nodeId").getAsString() : null;
        List<Integer> ids = new ArrayList<>();
        if (c.has("items")) c.getAsJsonArray("items").forEach(e -> ids.add(e.getAsInt()));
        switch (type) {
            case "1":
                return (node == null ? ids.stream().map(d.programs::get).filter(p -> p != null && !p.deleted).collect(Collectors.toList())
                        : sorted(d.livePrograms().stream().filter(p -> d.inCategory(p, node)).collect(Collectors.toList()), 3))
                        .stream().map(d::cardProgram).collect(Collectors.toList());
            case "2":
                return (node == null ? ids.stream().map(d.stations::get).filter(s -> s != null) : d.stations.values().stream()
                        .sorted(Comparator.comparingInt((Station s) -> s.hotNum + s.listenNum).reversed())).map(d::cardTv).collect(Collectors.toList());
            case "3":
                return ids.stream().map(d.specials::get).filter(s -> s != null).map(d::special).collect(Collectors.toList());
            case "5": {
                List<Audio> l = node == null ? ids.stream().map(d.audios::get).filter(x -> x != null && !x.deleted).collect(Collectors.toList())
                        : d.audios.values().stream().filter(x -> !x.deleted && d.programs.containsKey(x.programId) && d.inCategory(d.programs.get(x.programId), node))
                        .sorted(Comparator.comparingLong((Audio x) -> x.createTime).reversed()).collect(Collectors.toList());
                return l.stream().map(details ? d::audio : d::cardResource).collect(Collectors.toList());
            }
            default:
                return new ArrayList<>();
        }
    }

    private JsonObject card(JsonObject c, boolean full) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "sourceType", "jumpType", "showNum", "showPlace", "cardTitle", "type", "sort"}) o.add(k, c.get(k));
        o.addProperty("nodeId", c.has("nodeId") ? c.get("nodeId").getAsString() : "");
        List<JsonObject> items = cardItems(c, false);
        o.addProperty("updateTime", String.valueOf(items.stream().mapToLong(i -> i.has("updateTime") ? i.get("updateTime").getAsLong() : 0).max().orElse(0)));
        if (!full) return o;
        String key = Map.of("1", "listProgram", "2", "listTv", "3", "listSpecial", "5", "listReource").get(c.get("sourceType").getAsString());
        if (key == null) return o;
        JsonArray shown = arr(items.stream().limit("3".equals(c.get("sourceType").getAsString()) || !"2".equals(c.get("showNum").getAsString()) ? 3 : 2).collect(Collectors.toList()));
        Category cat = c.has("nodeId") ? d.categories.get(c.get("nodeId").getAsString()) : null;
        if (cat != null) {
            JsonObject lc = obj("id", cat.id, "nodeName", cat.nodeName, "nodeType", cat.categoryType);
            lc.add(key, shown);
            o.add("listCategory", lc);
        } else {
            o.add(key, shown);
        }
        return o;
    }

    private JsonArray banners() {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : d.seed.banners) {
            JsonObject b = e.getAsJsonObject(), o = b.deepCopy();
            String id = b.get("redirectId").getAsString();
            o.addProperty("img640_292", d.img("banner", ++i, 640, 292));
            switch (b.get("redirectType").getAsString()) {
                case "1":
                    Audio x = d.audios.get(Integer.parseInt(id));
                    if (x == null || x.deleted) continue;
                    o.add("resourceInfo", d.audio(x));
                    break;
                case "2":
                    if (!d.programs.containsKey(Integer.parseInt(id))) continue;
                    break;
                case "3": {
                    Station s = d.stations.get(Integer.parseInt(id));
                    if (s == null) continue;
                    JsonObject info = obj("id", String.valueOf(s.id), "tvname", s.tvname, "tvlogo", d.img("live", s.id, 100, 100),
                            "androidstream", d.files + "/live/" + s.id + ".mp3", "androidtvurl", d.files + "/live/" + s.id + ".mp3",
                            "iosstream", d.files + "/live/" + s.id + ".mp3", "iostvurl", d.files + "/live/" + s.id + ".mp3",
                            "collectNum", String.valueOf(d.collectCount(2, s.id)), "hotNum", String.valueOf(s.hotNum + s.listenNum),
                            "listenNum", String.valueOf(s.listenNum), "pid", String.valueOf(s.pid), "sortNum", s.sortNum);
                    JsonObject tv = new JsonObject();
                    tv.add("tvinfo", info);
                    tv.add("tvepg", d.nowNext(s));
                    o.add("tvDetails", tv);
                    break;
                }
                case "4": {
                    Special s = d.specials.get(Integer.parseInt(id));
                    if (s == null) continue;
                    o.addProperty("recommandType", s.recommandType);
                    break;
                }
                case "5": {
                    Category c = d.categories.get(id);
                    if (c == null) continue;
                    o.addProperty("categoryType", c.categoryType);
                    break;
                }
                default:
                    break;
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject board(String id) {
        for (JsonElement s : d.seed.hotBoards)
            for (JsonElement b : s.getAsJsonObject().getAsJsonArray("bdList"))
                if (b.getAsJsonObject().get("id").getAsString().equals(id)) return b.getAsJsonObject();
        return null;
    }

    /** A board's programs, most listened first: of its category, books only, or every non-book program. */
    private List<Program> boardPrograms(JsonObject b) {
        String cid = b.get("cid").getAsString();
        boolean book = b.get("book").getAsInt() == 1;
        return sorted(d.livePrograms().stream().filter(p -> cid.isEmpty() ? book == "1".equals(d.programType(p)) : d.inCategory(p, cid))
                .collect(Collectors.toList()), 3);
    }

    private JsonArray hotBoards() {
        JsonArray out = new JsonArray();
        for (JsonElement s : d.seed.hotBoards) {
            JsonObject sec = obj("bdName", s.getAsJsonObject().get("bdName").getAsString());
            JsonArray l = new JsonArray();
            for (JsonElement e : s.getAsJsonObject().getAsJsonArray("bdList")) {
                JsonObject b = e.getAsJsonObject();
                List<Program> top = boardPrograms(b);
                String desc = top.stream().limit(2).map(p -> p.programName).collect(Collectors.joining(" / "));
                String logo = top.isEmpty() ? d.img("board", b.get("id").getAsString(), 100, 100) : d.img("program", top.get(0).id, 100, 100);
                l.add(obj("id", b.get("id").getAsString(), "topTitle", b.get("topTitle").getAsString(), "topDesc", desc,
                        "img100_100", logo, "androidLogo", logo));
            }
            sec.add("bdList", l);
            out.add(sec);
        }
        return out;
    }

    private Res specialDetail(Special s, int pageNum) {
        if (s == null) return err(1, "专题不存在");
        JsonObject o = d.special(s);
        List<Integer> ids = page(s.items, pageNum, PAGE);
        if ("1".equals(s.recommandType))
            o.add("resourceList", arr(ids.stream().map(d.audios::get).filter(x -> x != null && !x.deleted).map(d::audio).collect(Collectors.toList())));
        else
            o.add("programList", arr(ids.stream().map(d.programs::get).filter(p -> p != null && !p.deleted).map(d::program).collect(Collectors.toList())));
        return ok(o);
    }

    private Res searchHot() {
        JsonObject o = new JsonObject();
        o.add("detailList", arr(d.hotWords.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10).map(e -> obj("hotWord", e.getKey(), "searchNum", e.getValue())).collect(Collectors.toList())));
        JsonArray a = new JsonArray();
        a.add(o);
        return ok(a);
    }

    private Res search(Req r) {
        String k = r.p("keyword").trim().toLowerCase(Locale.ROOT);
        int page = r.num("pagenum", 1);
        if (!k.isEmpty() && page <= 1) d.hotWords.merge(r.p("keyword").trim(), 1, Integer::sum);
        if ("2".equals(r.p("searchtype"))) {
            List<Audio> l = d.audios.values().stream().filter(x -> !x.deleted && (x.title.toLowerCase(Locale.ROOT).contains(k)
                    || d.programs.containsKey(x.programId) && d.programs.get(x.programId).programName.toLowerCase(Locale.ROOT).contains(k)))
                    .sorted(Comparator.comparingLong((Audio x) -> x.createTime).reversed()).collect(Collectors.toList());
            return ok(countList("resourceCount", "resource", page(l, page, PAGE).stream().map(d::audio).collect(Collectors.toList()), l.size()));
        }
        List<Program> l = sorted(d.livePrograms().stream().filter(p -> (p.programName + " " + p.programDetails + " " + p.tags + " " + p.compere)
                .toLowerCase(Locale.ROOT).contains(k)).collect(Collectors.toList()), 3);
        return ok(countList("programCount", "program", page(l, page, PAGE).stream().map(d::program).collect(Collectors.toList()), l.size()));
    }

    /** type: 1 recommended, 2 hot, 3 native and 5 city (by province id), 4 national, 6 network. */
    private Res liveList(Req r) {
        String type = r.p("type"), pid = r.p("pid");
        List<Station> l = d.stations.values().stream().filter(s -> {
            switch (type) {
                case "1": return s.recommend == 1;
                case "3": case "5": return String.valueOf(s.pid).equals(pid) && "local".equals(s.scope);
                case "4": return "nation".equals(s.scope);
                case "6": return "network".equals(s.scope);
                default: return true;
            }
        }).sorted("2".equals(type) ? Comparator.comparingInt((Station s) -> s.hotNum + s.listenNum).reversed()
                : Comparator.comparingInt((Station s) -> Integer.parseInt(s.sortNum))).collect(Collectors.toList());
        return ok(countList("count", "list", page(l, r.num("pagenum", 1), PAGE).stream().map(d::live).collect(Collectors.toList()), l.size()));
    }

    /** Audios of the program around rid: dir 1 those before it, 3 those after it, else a window holding it. */
    private Res playList(Req r, boolean newestFirst, String dir) {
        Audio at = d.audios.get(r.num("rid", 0));
        int pid = r.num("pid", at == null ? 0 : at.programId);
        List<Audio> l = d.audiosOf(pid, newestFirst);
        int num = Math.max(1, r.num("num", 20)), i = Math.max(0, l.indexOf(at));
        int start = Math.max(0, Math.min(i - num / 2, l.size() - num));
        List<Audio> part = "1".equals(dir) ? l.subList(Math.max(0, i - num), i)
                : "3".equals(dir) ? l.subList(Math.min(l.size(), i + 1), Math.min(l.size(), i + 1 + num))
                : l.subList(start, Math.min(l.size(), start + num));
        return ok(countList("count", "resourceList", part.stream().map(d::audio).collect(Collectors.toList()), l.size()));
    }

    private Audio latestOf(String pid) {
        Program p = d.programs.get(Integer.parseInt(pid));
        return p == null ? null : d.latest(p);
    }

    private Res saveData(Req r) {
        saveData.add(r.p("statData"));
        for (JsonElement e : JsonParser.parseString(r.p("statData")).getAsJsonArray()) {
            JsonObject s = e.getAsJsonObject();
            int id = s.get("objId").getAsInt(), n = s.get("statNum").getAsInt(), type = s.get("statType").getAsInt();
            if (s.get("stateCat").getAsInt() == 2) {
                Station st = d.stations.get(id);
                if (st != null && type == 1) st.listenNum += n;
                continue;
            }
            Audio x = d.audios.get(id);
            if (x == null) continue;
            Program p = d.programs.get(x.programId);
            if (type == 1) {
                x.listenNum += n;
                if (p != null) p.listenNum += n;
            } else if (type == 3) {
                x.downloadNum += n;
                if (p != null) p.downloadNum += n;
            }
        }
        return ok(new JsonObject());
    }

    private Res change(Req r, Map<String, Map<String, Mark>> all, String statusKey) {
        String owner = r.p("userid").isEmpty() ? "device:" + r.p("devicename") : r.p("userid");
        Map<String, Mark> m = Data.marks(all, owner);
        for (JsonElement e : JsonParser.parseString(r.p("data")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            int type = o.get("objType").getAsInt(), id = o.get("objId").getAsInt(), st = o.get(statusKey).getAsInt();
            m.put(type + ":" + id, new Mark(type, id, st, now()));
        }
        return ok(new JsonObject());
    }

    /** A user's subscriptions (all changes, or only the active ones) as programs with subStatus and subCreateTime. */
    private JsonArray subscriptions(String owner, boolean activeOnly) {
        JsonArray out = new JsonArray();
        for (Mark m : Data.marks(d.subscriptions, owner).values()) {
            Program p = d.programs.get(m.id);
            if (p == null || activeOnly && m.status != 1) continue;
            JsonObject o = d.program(p);
            o.addProperty("subStatus", m.status);
            o.addProperty("subCreateTime", m.time);
            out.add(o);
        }
        return out;
    }

    private JsonArray favoritesOf(String owner, boolean activeAudiosOnly) {
        JsonArray out = new JsonArray();
        for (Mark m : Data.marks(d.favorites, owner).values()) {
            if (activeAudiosOnly && (m.status != 1 || m.type != 1)) continue;
            JsonObject o;
            if (m.type == 2 && d.stations.containsKey(m.id)) o = d.live(d.stations.get(m.id));
            else if (m.type == 1 && d.audios.containsKey(m.id)) o = d.audio(d.audios.get(m.id));
            else continue;
            o.addProperty("objectType", m.type);
            o.addProperty("favStatus", m.status);
            o.addProperty("favCreateTime", m.time);
            out.add(o);
        }
        return out;
    }

    List<Integer> active(Map<String, Map<String, Mark>> all, String owner, int type) {
        synchronized (d) {
            return Data.marks(all, owner).values().stream().filter(m -> m.type == type && m.status == 1).map(m -> m.id).collect(Collectors.toList());
        }
    }

    <T> List<T> copy(List<T> l) {
        synchronized (d) {
            return new ArrayList<>(l);
        }
    }

    // ---- publishing (shared with Users) ----

    Audio newAudio(int programId, String title, int seconds, String userId, String filePath, long size) {
        Audio x = new Audio();
        x.id = ++d.nextId;
        x.programId = programId;
        x.title = title;
        x.duration = Math.max(1, seconds);
        x.userId = userId;
        x.filePath = filePath;
        x.size = size;
        x.createTime = Math.max(now(), d.audios.values().stream().mapToLong(a -> a.createTime).max().orElse(0) + 1);
        d.audios.put(x.id, x);
        return x;
    }

    void ugcDone(String rid, byte[] content) {
        Data.Ugc u = d.ugc.get(rid);
        if (u == null || u.done) return;
        String path = "/ugc" + u.dir + "/" + rid + ("3".equals(u.rtype) ? ".jpg" : ".mp3");
        u.url = content != null ? store(path, content) : d.files + path;
        u.done = true;
        if (!"3".equals(u.rtype)) {
            long size = content == null ? Media.mp3Size(60, true) : content.length;
            u.resourceId = newAudio(0, u.title, (int) Math.max(1, size / 2000), u.userId, content == null ? null : u.url, content == null ? 0 : size).id;
            d.audios.get(u.resourceId).description = u.desc;
        }
    }

    // ---- small helpers ----

    static Res ok(JsonElement data) {
        JsonObject o = obj("code", 0, "msg", "success");
        o.add("data", data);
        return Res.json(o);
    }

    static Res err(int code, String msg) {
        return Res.json(obj("code", code, "msg", msg));
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else o.addProperty((String) kv[i], v == null ? null : String.valueOf(v));
        }
        return o;
    }

    static JsonArray arr(List<? extends JsonElement> l) {
        JsonArray a = new JsonArray();
        l.forEach(a::add);
        return a;
    }

    static <T> JsonArray map(JsonArray in, Function<JsonElement, JsonElement> f) {
        JsonArray a = new JsonArray();
        in.forEach(e -> a.add(f.apply(e)));
        return a;
    }

    /** {countKey: total, listKey: items}; a negative total leaves the count out. */
    static JsonObject countList(String countKey, String listKey, List<? extends JsonElement> items, int total) {
        JsonObject o = total < 0 ? new JsonObject() : obj(countKey, total);
        o.add(listKey, arr(items));
        return o;
    }

    static <T> List<T> page(List<T> l, int page, int size) {
        int from = Math.max(0, page - 1) * size;
        return from >= l.size() ? new ArrayList<>() : new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
    }

    /** Ids from "[1,2]", "[{"id":1}]" or "1,2". */
    static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        for (String t : s.replaceAll("[^0-9,]", " ").split("[ ,]+")) if (!t.isEmpty()) l.add(Integer.parseInt(t));
        return l;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0, q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String commentSkey(String docName, String docUrl) {
        return md5(COMMENT_SALT + enc(docName) + enc(docUrl)).substring(2, 8);
    }

    static String day() {
        return new SimpleDateFormat("/yyyyMMdd", Locale.US).format(new Date());
    }

    /** The bytes the block-upload server (if mounted with addHost) joined for fileId, else null. */
    byte[] uploaded(String fileId) {
        for (com.sun.net.httpserver.HttpHandler h : srv.hostHandlers())
            if (h instanceof UploadServer && !fileId.isEmpty()) return ((UploadServer) h).fileBytes(fileId);
        return null;
    }

    String callback(String rid) {
        return d.files + "/ugc/callback?rid=" + rid;
    }

    /** Keeps an uploaded file so that the files handler serves it at files + path. */
    String store(String path, byte[] b) {
        srv.stored.put(URI.create(d.files).getHost() + path, b);
        return d.files + path;
    }
}
