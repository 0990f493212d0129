package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import stubserver.Data.Audio;
import stubserver.Data.Comment;
import stubserver.Data.Message;
import stubserver.Data.Program;
import stubserver.Data.Ugc;
import stubserver.Data.User;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

import static stubserver.Api.arr;
import static stubserver.Api.countList;
import static stubserver.Api.err;
import static stubserver.Api.obj;
import static stubserver.Api.ok;
import static stubserver.Api.page;

/** The user side: passport, accounts, people, publishing, comments and messages. */
final class Users {
    /** The comment service's icon for a user without one (CommentAction.COMMENT_DEFAULT_USER_ICON). */
    private static final String DEFAULT_FACE = "http://avatar-cdn.example/upload/default_headPortrait_1.jpg";

    private Users() {
    }

    static Res call(Api api, Data d, String name, Req r, String[] a) {
        switch (name) {
            // ---- passport (answers {code: 1 ok / 0 failed, message, data}) ----
            case "authcode": {
                String sess = api.hex(16), code = String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
                api.captchas.put(sess, code);
                api.lastCaptcha = code;
                Res res = Res.bytes("image/png", Media.captcha(code));
                res.ranged = false;
                res.headers.put("Set-Cookie", "PHPSESSID=" + sess + "; path=/");
                return res;
            }
            case "ifenglogin": {
                String code = api.captchas.get(r.cookies.get("PHPSESSID"));
                if (code == null || !code.equalsIgnoreCase(r.p("auth").trim())) return pass(0, "验证码错误", null);
                User u = find(d, r.p("type"), r.p("u").trim());
                if (u == null || u.password == null || !u.password.equals(r.p("k"))) return pass(0, "用户名或密码错误", null);
                return pass(1, "登录成功", obj("token", session(api, u), "guid", u.guid, "username", u.username));
            }
            case "checktrdptybind": {
                boolean bound = d.users.containsKey(d.bindings.getOrDefault(r.p("sns") + ":" + r.p("uid"), ""));
                return pass(bound ? 1 : 0, bound ? "已绑定" : "未绑定", null);
            }
            case "trdptyreg": {
                String key = r.p("sns") + ":" + r.p("uid");
                if (r.p("uid").isEmpty() || r.p("sns").isEmpty()) return pass(0, "缺少第三方账号", null);
                User u = d.users.get(d.bindings.getOrDefault(key, ""));
                if (u == null) {
                    u = new User();
                    u.userId = String.valueOf(d.users.keySet().stream().mapToLong(Long::parseLong).max().orElse(10000) + 1);
                    u.username = r.p("n").isEmpty() ? "fm_" + u.userId : r.p("n");
                    u.guid = api.hex(8);
                    u.isVip = "0";
                    d.users.put(u.userId, u);
                    d.bindings.put(key, u.userId);
                }
                return pass(1, "注册成功", obj("username", u.username, "guid", u.guid));
            }
            case "trdptylogin": {
                User u = d.users.get(d.bindings.getOrDefault(r.p("sns") + ":" + r.p("uid"), ""));
                return u == null ? pass(0, "账号未绑定", null) : pass(1, "登录成功", obj("username", u.username, "token", session(api, u), "guid", u.guid));
            }
            case "addtrdptyinfo": {
                User u = d.users.get(d.bindings.getOrDefault(r.p("sns") + ":" + r.p("uid"), ""));
                if (u == null) return pass(0, "账号未绑定", null);
                u.thirdParty.put(r.p("sns"), r.p("Info"));
                fillFromInfo(u, r.p("Info"));
                return pass(1, "ok", null);
            }
            case "getuserinfo": {
                User u = bySession(api, d, r.p("sid"));
                return u == null ? pass(0, "未登录", null) : pass(1, "ok", obj("username", u.username, "guid", u.guid,
                        "nickname", u.nickName == null ? "" : u.nickName, "image", u.headImgUrl == null ? "" : u.headImgUrl));
            }
            case "UploadImg": {
                User u = bySession(api, d, r.p("sid"));
                if (u == null || r.file == null || r.file.length == 0) return pass(0, u == null ? "未登录" : "没有图片", null);
                u.headImgUrl = api.store("/upload/img/" + u.userId + "_" + (++d.nextId) + ".jpg", r.file);
                JsonObject o = obj("code", 1, "message", "ok", "imgOrigurl", u.headImgUrl);
                return Res.json(o);
            }
            // ---- accounts ----
            case "login": {
                User u = byGuid(d, r.p("guid"));
                if (u == null) u = find(d, "1", r.p("username"));
                if (u == null) return err(1, "用户不存在");
                if ("ifeng".equals(r.p("type"))) {
                    if (u.password == null || !u.password.equals(r.p("password"))) return err(1, "密码错误");
                } else {
                    String uid = r.p("sourceUserId");
                    User me = u;
                    if (d.bindings.entrySet().stream().noneMatch(b -> b.getKey().endsWith(":" + uid) && b.getValue().equals(me.userId)))
                        return err(1, "第三方账号未绑定");
                    fillFromInfo(u, r.p("userinfo"));
                }
                if (!r.p("deviceToken").isEmpty()) api.deviceTokens.put(u.userId, r.p("deviceToken"));
                JsonObject o = d.user(u, u.userId);
                o.addProperty("sid", session(api, u));
                return ok(o);
            }
            case "logout_610":
                if (r.p("deviceToken").equals(api.deviceTokens.get(r.p("userid")))) api.deviceTokens.remove(r.p("userid"));
                return ok(new JsonObject());
            case "reportingToken_610":
                if (!d.users.containsKey(r.p("userid"))) return err(1, "用户不存在");
                api.deviceTokens.put(r.p("userid"), r.p("deviceToken"));
                return ok(new JsonObject());
            case "/getUserData_610": {
                User u = d.users.get(a[1]);
                return u == null ? err(1, "用户不存在") : ok(d.user(u, a[0]));
            }
            case "getUserDataByGuid_610": {
                JsonArray out = new JsonArray();
                for (String g : r.p("guids").replaceAll("[\\[\\]\"{}]|guid:", "").split(",")) {
                    User u = byGuid(d, g.trim());
                    if (u != null) out.add(d.user(u, null));
                }
                return ok(out);
            }
            case "userDataUpdate_610": {
                User u = d.users.get(r.p("userId"));
                if (u == null) return err(1, "用户不存在");
                if (!r.p("nickName").isEmpty()) u.nickName = r.p("nickName");
                if (!r.p("userIntro").isEmpty()) u.userIntro = r.p("userIntro");
                if (!r.p("headImgUrl").isEmpty()) u.headImgUrl = r.p("headImgUrl");
                if (!r.p("userBackgroundUrl").isEmpty()) u.userBackgroundUrl = r.p("userBackgroundUrl");
                JsonObject o = d.user(u, u.userId);
                return ok(obj("headImgUrl", o.get("headImgUrl"), "userBackgroundUrl", o.get("userBackgroundUrl")));
            }
            // ---- people ----
            case "followOperation_610":
                return follow(d, r.p("userId"), r.p("targetUserId"), r.p("type"));
            case "/followOperation_610":
                return follow(d, a[0], a[1], a[2]);
            case "getfollowlist_610":
            case "getfanslist_610": {
                String target = r.p("targetuserid");
                boolean fans = name.startsWith("getfans");
                List<User> l = d.follows.stream().filter(f -> fans ? f.endsWith(">" + target) : f.startsWith(target + ">"))
                        .map(f -> d.users.get(fans ? f.substring(0, f.indexOf('>')) : f.substring(f.indexOf('>') + 1)))
                        .filter(u -> u != null).collect(Collectors.toList());
                return people(d, l, r.p("userid"), r.num("pagenum", 1));
            }
            case "/getListenersList_610": {
                String me = a[0];
                Set<User> l = new LinkedHashSet<>();
                for (String f : d.follows) {
                    String x = f.substring(0, f.indexOf('>')), y = f.substring(f.indexOf('>') + 1);
                    if (y.equals(me)) l.add(d.users.get(x));
                    if (d.follows.contains(me + ">" + x)) l.add(d.users.get(y));
                }
                List<User> out = l.stream().filter(u -> u != null && !u.userId.equals(me) && !d.follows.contains(me + ">" + u.userId)).collect(Collectors.toList());
                return people(d, out, me, 1);
            }
            case "/getRecommendUserList_610": {
                String me = a[0];
                List<User> l = d.users.values().stream().filter(u -> !u.userId.equals(me))
                        .sorted(Comparator.comparingLong((User u) -> d.follows.stream().filter(f -> f.endsWith(">" + u.userId)).count()).reversed())
                        .collect(Collectors.toList());
                return people(d, l, me, Api.ids(a[1]).isEmpty() ? 1 : Api.ids(a[1]).get(0));
            }
            // ---- own programs and audios ----
            case "getMyProgram": {
                List<Program> l = owned(d, r.p("userid"));
                return ok(countList("count", "list", page(l, r.num("pagenum", 1), Api.PAGE).stream().map(d::program).collect(Collectors.toList()), l.size()));
            }
            case "setMyProgram": {
                User u = d.users.get(r.p("userid"));
                if (u == null || r.p("programname").trim().isEmpty()) return err(1, u == null ? "用户不存在" : "节目名为空");
                Program p = new Program();
                p.id = ++d.nextId;
                p.userId = u.userId;
                p.programName = r.p("programname").trim();
                p.programDetails = r.p("programdesc");
                p.compere = u.nickName;
                p.tags = "原创";
                p.playOrder = 1;
                p.createTime = Api.now();
                d.programs.put(p.id, p);
                return ok(d.program(p));
            }
            case "getMySingle": {
                int pid = r.num("programid", 0);
                List<Audio> l = audiosOf(d, r.p("userid"), pid == 0 ? null : pid);
                return ok(countList("count", "list", page(l, r.num("pagenum", 1), 20).stream().map(d::audio).collect(Collectors.toList()), l.size()));
            }
            case "/getMyPublish_610": {
                int pageNum = Api.ids(a[2]).isEmpty() ? 1 : Api.ids(a[2]).get(0);
                if ("1".equals(a[3])) {
                    List<Program> l = owned(d, a[1]);
                    return ok(countList("listProgramCount", "listProgram", page(l, pageNum, Api.PAGE).stream().map(d::program).collect(Collectors.toList()), l.size()));
                }
                List<Audio> l = audiosOf(d, a[1], null);
                return ok(countList("listResourceCount", "listResource", page(l, pageNum, Api.PAGE).stream().map(d::audio).collect(Collectors.toList()), l.size()));
            }
            case "getMyPublish": {
                List<Program> ps = owned(d, r.p("userid"));
                List<Audio> as = audiosOf(d, r.p("userid"), null);
                JsonObject o = obj("listProgramCount", ps.size(), "listResourceCount", as.size());
                if ("1".equals(r.p("gettype")))
                    o.add("listProgram", arr(page(ps, r.num("pagenum", 1), Api.PAGE).stream().map(d::cardProgram).collect(Collectors.toList())));
                else
                    o.add("listResource", arr(page(as, r.num("pagenum", 1), Api.PAGE).stream().map(d::cardResource).collect(Collectors.toList())));
                return ok(o);
            }
            case "getResourceList": {
                List<Audio> l = audiosOf(d, r.p("userid"), r.num("pid", 0));
                if (!"1".equals(r.p("listorder"))) java.util.Collections.reverse(l);
                return ok(countList("count", "list", page(l, r.num("pagenum", 1), Api.PAGE).stream().map(d::cardResource).collect(Collectors.toList()), l.size()));
            }
            case "getDefaultResourceList_610": {
                List<Audio> l = audiosOf(d, r.p("userid"), 0);
                return ok(countList("count", "list", page(l, r.num("pagenum", 1), Api.PAGE).stream().map(d::audio).collect(Collectors.toList()), l.size()));
            }
            case "add": {
                User u = d.users.get(r.p("userid"));
                int pid = r.num("programid", 0);
                if (u == null) return err(1, "用户不存在");
                if (pid != 0 && (!d.programs.containsKey(pid) || !u.userId.equals(d.programs.get(pid).userId))) return err(1, "节目不属于该用户");
                Audio x = api.newAudio(pid, r.p("title"), r.num("duration", 60), u.userId, r.p("filepath").isEmpty() ? null : r.p("filepath"), r.num("size", 0));
                if (!r.p("resourcelogo").isEmpty()) x.logo = r.p("resourcelogo");
                return ok(obj("crTime", x.createTime, "resourceid", x.id));
            }
            case "updateResource": {
                Audio x = d.audios.get(r.num("resourceid", 0));
                if (x == null || x.deleted) return err(1, "声音不存在");
                if (!r.p("title").isEmpty()) x.title = r.p("title");
                if (!r.p("img640_640").isEmpty()) x.logo = r.p("img640_640");
                return ok(d.audio(x));
            }
            case "updateResourceProgram": {
                Program p = d.programs.get(r.num("programid", 0));
                if (p == null) return err(1, "节目不存在");
                for (int id : Api.ids(r.p("ridlist"))) {
                    Audio x = d.audios.get(id);
                    if (x != null && p.userId != null && p.userId.equals(x.userId)) x.programId = p.id;
                }
                return ok(d.program(p));
            }
            case "ugcOperate": {
                String owner = r.p("sid");
                User bySid = bySession(api, d, owner);
                if (bySid != null) owner = bySid.userId;
                int n = 0;
                for (JsonElement e : JsonParser.parseString(r.p("data")).getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    int id = o.get("objId").getAsInt();
                    if (o.get("type").getAsInt() == 2) {
                        Program p = d.programs.get(id);
                        if (p != null && owner.equals(p.userId) && !p.deleted) {
                            p.deleted = true;
                            n++;
                        }
                    } else {
                        Audio x = d.audios.get(id);
                        if (x != null && owner.equals(x.userId) && !x.deleted) {
                            x.deleted = true;
                            n++;
                        }
                    }
                }
                return n == 0 ? err(1, "没有可删除的内容") : ok(obj("count", n));
            }
            case "ugc_getid": {
                User u = bySession(api, d, r.p("sid"));
                if (u == null) return Res.json(obj("code", 1, "message", "请先登录"));
                Ugc g = new Ugc();
                g.rid = "ugc" + (++d.nextId);
                g.userId = u.userId;
                g.rtype = r.p("rtype");
                g.title = r.p("title");
                g.desc = r.p("desc");
                g.dir = Api.day();
                d.ugc.put(g.rid, g);
                return Res.json(obj("code", 0, "message", "ok", "data", obj("rid", g.rid, "callback", api.callback(g.rid), "dir", g.dir)));
            }
            case "ugc_info": {
                Ugc g = d.ugc.get(r.p("rid"));
                if (g == null || bySession(api, d, r.p("sid")) == null) return Res.json(obj("code", 1, "message", g == null ? "资源不存在" : "请先登录"));
                int status = !g.done ? 1 : "3".equals(g.rtype) ? 0 : 2;
                return Res.json(obj("code", 0, "message", "ok", "data", obj("status", status, "url", g.done ? g.url : "")));
            }
            case "ugcCallback":
                if (!d.ugc.containsKey(r.p("rid"))) return Res.text("unknown rid");
                api.ugcDone(r.p("rid"), r.file != null ? r.file : api.uploaded(r.p("fileId")));
                return Res.text("ok");
            // ---- comments and messages ----
            case "getCommentListUrl":
                return comments(d, r);
            case "publishComment":
                return publish(api, d, r);
            case "getMsgList": {
                List<Message> l = d.messages.stream().filter(m -> m.userId.equals(r.p("userid")))
                        .sorted(Comparator.comparingLong((Message m) -> m.createTime).reversed()).collect(Collectors.toList());
                List<JsonElement> items = new ArrayList<>();
                for (Message m : page(l, r.num("pagenum", 1), Api.PAGE)) {
                    User f = d.users.get(m.fromUserId);
                    items.add(obj("userName", f == null ? "系统消息" : f.nickName, "headImgBig", f == null ? "" : d.head(f),
                            "msgContent", m.msgContent, "createTime", String.valueOf(m.createTime)));
                }
                JsonObject o = obj("count", String.valueOf(l.size()));
                o.add("list", arr(items));
                return ok(o);
            }
            default:
                return null;
        }
    }

    private static Res pass(int code, String message, JsonObject data) {
        JsonObject o = obj("code", code, "message", message);
        if (data != null) o.add("data", data);
        return Res.json(o);
    }

    /** A passport session: 32 hex characters followed by the user name (the app reads the name from it). */
    private static String session(Api api, User u) {
        String sid = api.hex(16) + u.username;
        api.sessions.put(sid, u.userId);
        return sid;
    }

    private static User bySession(Api api, Data d, String sid) {
        return d.users.get(api.sessions.getOrDefault(sid, ""));
    }

    private static User byGuid(Data d, String guid) {
        return guid.isEmpty() ? null : d.users.values().stream().filter(u -> guid.equals(u.guid)).findFirst().orElse(null);
    }

    /** type 2: e-mail, 3: phone (with or without +86), else the user name. */
    private static User find(Data d, String type, String name) {
        String phone = name.replaceFirst("^(\\+86|86)(?=1\\d{10}$)", "");
        return d.users.values().stream().filter(u -> "2".equals(type) ? name.equalsIgnoreCase(u.email)
                : "3".equals(type) ? phone.equals(u.phone) : name.equals(u.username)).findFirst().orElse(null);
    }

    /** Takes a new user's nickname from the third party's user info (ShareSDK's fields) when it has none. */
    private static void fillFromInfo(User u, String info) {
        if (u.nickName != null || info == null || info.isEmpty()) return;
        try {
            JsonObject o = JsonParser.parseString(info).getAsJsonObject();
            for (String k : new String[]{"screen_name", "nickname", "name"})
                if (o.has(k) && !o.get(k).getAsString().isEmpty()) {
                    u.nickName = o.get(k).getAsString();
                    return;
                }
        } catch (RuntimeException ignored) {
            // not JSON: the nickname stays unset
        }
    }

    private static Res follow(Data d, String me, String target, String type) {
        if (!d.users.containsKey(me) || !d.users.containsKey(target) || me.equals(target)) return err(1, "用户不存在");
        if ("1".equals(type)) {
            if (d.follows.add(me + ">" + target)) {
                Message m = new Message();
                m.userId = target;
                m.fromUserId = me;
                m.msgContent = "关注了你";
                m.createTime = Api.now();
                d.messages.add(m);
            }
        } else {
            d.follows.remove(me + ">" + target);
        }
        return ok(obj("relationType", d.relation(me, target)));
    }

    private static Res people(Data d, List<User> l, String viewer, int pageNum) {
        return ok(countList("count", "list", page(l, pageNum, Api.PAGE).stream().map(u -> d.user(u, viewer)).collect(Collectors.toList()), l.size()));
    }

    private static List<Program> owned(Data d, String userId) {
        return d.programs.values().stream().filter(p -> !p.deleted && userId.equals(p.userId))
                .sorted(Comparator.comparingLong((Program p) -> p.createTime).reversed()).collect(Collectors.toList());
    }

    /** A user's audios, newest first; programId null for all, 0 for those in no program. */
    private static List<Audio> audiosOf(Data d, String userId, Integer programId) {
        return d.audios.values().stream().filter(x -> !x.deleted && userId.equals(x.userId) && (programId == null || x.programId == programId))
                .sorted(Comparator.comparingLong((Audio x) -> x.createTime).reversed()).collect(Collectors.toList());
    }

    private static JsonObject comment(Data d, Comment c, boolean withParent) {
        User u = c.user_id == null ? null : d.users.get(c.user_id);
        JsonObject o = obj("comment_id", String.valueOf(c.id), "comment_contents", c.comment_contents, "create_time", String.valueOf(c.create_time),
                "doc_url", c.docUrl, "uname", u != null ? u.nickName : c.uname, "realUname", u != null ? u.username : c.uname,
                "user_id", u != null ? u.guid : "", "faceurl", u != null ? d.head(u) : DEFAULT_FACE, "quote_id", c.quote == 0 ? "" : String.valueOf(c.quote));
        JsonArray parent = new JsonArray();
        if (withParent && c.quote > 0 && c.quote <= d.comments.size()) parent.add(comment(d, d.comments.get(c.quote - 1), false));
        o.add("parent", parent);
        return o;
    }

    /** The comment service's list (no envelope): {count, join_count, comments}, newest first unless order=ASC. */
    private static Res comments(Data d, Req r) {
        List<Comment> l = d.comments.stream().filter(c -> c.docUrl.equals(r.p("docUrl"))).collect(Collectors.toList());
        if (!"ASC".equalsIgnoreCase(r.p("order"))) java.util.Collections.reverse(l);
        JsonObject o = obj("count", l.size(), "join_count", l.stream().map(c -> c.user_id == null ? c.uname : c.user_id).distinct().count());
        o.add("comments", arr(page(l, r.num("p", 1), Math.max(1, r.num("pagesize", 20))).stream().map(c -> comment(d, c, true)).collect(Collectors.toList())));
        return Res.json(o);
    }

    /** Answers "1" when the comment is kept; the skey must be the one the app computes from the document. */
    private static Res publish(Api api, Data d, Req r) {
        String content = r.p("content").trim(), docUrl = r.p("docUrl");
        if (content.isEmpty() || docUrl.isEmpty() || !Api.commentSkey(r.p("docName"), docUrl).equals(r.p("skey"))) return Res.text("0");
        User u = bySession(api, d, r.p("sid"));
        Comment c = new Comment();
        c.id = d.comments.size() + 1;
        c.docUrl = docUrl;
        c.user_id = u == null ? null : u.userId;
        c.uname = u == null ? (r.p("userName").isEmpty() ? "手机用户" : r.p("userName")) : u.nickName;
        c.comment_contents = content;
        c.create_time = Api.now();
        c.quote = r.num("quoteId", 0);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/audio/(\\d+)\\.html$").matcher(docUrl);
        if (m.find()) c.docId = Integer.parseInt(m.group(1));
        d.comments.add(c);
        if (c.quote > 0 && c.quote <= d.comments.size()) {
            Comment q = d.comments.get(c.quote - 1);
            if (q.user_id != null && !q.user_id.equals(c.user_id)) {
                Message msg = new Message();
                msg.userId = q.user_id;
                msg.fromUserId = c.user_id;
                msg.msgContent = "回复了你的评论：" + content;
                msg.createTime = c.create_time;
                d.messages.add(msg);
            }
        }
        return Res.text("1");
    }
}
