/*
 * Builds and queues the app's HTTP calls and returns each queued Volley request, so callers can
 * keep or cancel it; responses go to the caller's listeners. Most endpoint methods fill an
 * ArrayList of name-value pairs and pass it to sendRequest. That method adds appid, a timestamp in
 * seconds and the stored token, signs the sorted pairs with an MD5 of them plus the app key, and
 * posts the URL-encoded body to the d_base_url host. Parameterless reads go through
 * sendStaticRequest or sendDStaticRequest, which only prefix a base URL and send an empty body; a
 * few methods build full URLs or GET query strings themselves. The token that sendRequest reads is
 * the one refreshToken writes, so when shouldRefreshToken accepts a response code the caller
 * should refresh and then resend.
 */
package com.tortemex.fhdt.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FMRequest;
import com.android.volley.toolbox.ImageUploadRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.model.ListenDynamicItem;
import com.tortemex.fhdt.model.Program;
import com.tortemex.fhdt.model.User;
import com.tortemex.fhdt.model.httpModel.FMHttpResponse;
import com.tortemex.fhdt.model.httpModel.FavoriteObject;
import com.tortemex.fhdt.model.httpModel.ListenDynamicHttpRequest;
import com.tortemex.fhdt.model.httpModel.ListenDynamicHttpRequestPara;
import com.tortemex.fhdt.model.httpModel.RefreshTokenResponse;
import com.tortemex.fhdt.model.httpModel.StatData;
import com.tortemex.fhdt.model.httpModel.SubscribeObject;
import com.tortemex.fhdt.useraction.DynamicAction;
import com.tortemex.fhdt.useraction.SubscribeAction;
import com.tortemex.fhdthy.R;
import com.tortemex.ipush.client.Ipush;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestTool {
    /**
     * Result codes read from the response envelope. Only 0 passes httpResponseSuccess, and only
     * 1003, 1005 and 1006 make shouldRefreshToken return true; every other code is left to the
     * caller.
     */
    public static final int RESPONSE_CODE_SUCCESS = 0;
    public static final int RESPONSE_CODE_FAILED = 1;
    public static final int RESPONSE_CODE_EMPTY_APPID = 1001;
    public static final int RESPONSE_CODE_EMPTY_SIGN = 1002;
    public static final int RESPONSE_CODE_EMPTY_TOKEN = 1003;
    public static final int RESPONSE_CODE_WRONG_APPID = 1004;
    public static final int RESPONSE_CODE_TOKEN_EXPIRED = 1005;
    public static final int RESPONSE_CODE_WRONG_TOKEN = 1006;
    public static final int RESPONSE_CODE_WRONG_SIGN = 1007;
    public static final int RESPONSE_CODE_EMPTY_TIMESTAMP = 1008;
    public static final int RESPONSE_CODE_REQUEST_EXPIRED = 1009;

    /**
     * Page size sent as pagesize with every comment list request; callers choose only the page
     * number, never the size.
     */
    private static final int COMMENT_PAGE_COUNT = 20;

    /**
     * Queue tag used only by refreshToken's request, so it stays the same whatever tags the
     * callers use for their own requests.
     */
    private static final String TAG_REGRESH_TOKEN = "tag_refresh_token";

    /**
     * Orders pairs by name only, using String.compareTo, which compares UTF-16 code units, so case
     * matters: "userId" sorts before "userid", and any uppercase letter sorts before every
     * lowercase one. Collections.sort is stable, so pairs with the same name keep their insertion
     * order. sendRequest, add, updateResourceProgram and updateResource all sign text built in
     * this order, so changing the comparator changes every sign they produce.
     */
    static Comparator<BasicNameValuePair> comparator =
            new Comparator<BasicNameValuePair>() {
                @Override
                public int compare(BasicNameValuePair lhs, BasicNameValuePair rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            };

    /**
     * Signs para and posts it to d_base_url plus the path in urlResId. The caller's list is
     * changed in place: appid, timestamp and token are appended, the whole list is sorted, and
     * sign is appended last. para must be an ArrayList, because of the cast before formatting; any
     * other List throws ClassCastException. Callers must not add appid, timestamp, token or sign
     * themselves, or those names would be signed and sent twice.
     */
    private static FMRequest sendRequest(int urlResId, List<BasicNameValuePair> para, Response
            .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
        // Whole seconds, truncated toward zero: 1234567 ms is sent as "1234".
        para.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        // Whatever DictionaryUtils holds under key_token, which refreshToken overwrites on
        // success; it is read fresh on every call, so requests sent after a refresh carry the new
        // token.
        para.add(new BasicNameValuePair("token", DictionaryUtils.getInstance().getString(FMApplication.getAppContext()
                .getString(R.string.key_token))));

        String plainText = "";

        // sign = upper-case MD5 of the name-sorted "name=value&" pairs followed by the app key
        Collections.sort(para, comparator);
        // Values go into the signed text raw, not URL-encoded; only the posted body is encoded.
        // Example: a caller's cid=5 plus appid=A, timestamp=T and token=K sort to appid, cid,
        // timestamp, token, giving "appid=A&cid=5&timestamp=T&token=K&" with the app key appended
        // right after the final "&".
        int size = para.size();
        for (int i = 0; i < size; i++) {
            BasicNameValuePair bnvp = para.get(i);
            plainText += bnvp.getName() + "=" + bnvp.getValue() + "&";
        }
        plainText += FMApplication.getAppContext().getString(R.string.appkey);
        // md5 returns 32 lowercase hex characters, or an empty string if hashing throws.
        String sign = md5(plainText);
        // Upper-cased with a fixed locale so the hex letters convert the same on any device
        // locale, e.g. "0a1f" becomes "0A1F".
        sign = sign.toUpperCase(Locale.US);
        // Appended after hashing, so sign never covers itself, and it ends up after the sorted
        // pairs in the body.
        para.add(new BasicNameValuePair("sign", sign));
        ((ArrayList) para).trimToSize();
        // Form-encodes the pairs in list order using UTF-8; URLEncodedUtils writes a space as "+"
        // and joins pairs with "&".
        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string.d_base_url) +
                FMApplication.getAppContext().getString(urlResId), paraStr, listener,
                errorListener);
        // Every request in this class turns caching off, so a repeated call always reaches the
        // network; signed bodies also differ from call to call through the timestamp.
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Uploads bitmapByte under fileName as a POST to the UploadImg URL, with only sid and
     * client=mobile as extra fields. It uses no base URL and is not signed, so appid, token and
     * sign are not sent.
     */
    public static ImageUploadRequest UploadImg(Response
                                                       .Listener<String> listener, Response.ErrorListener errorListener, String
                                                       fileName, byte[] bitmapByte, String tag, String ifengsid) {

        Map<String, String> params = new HashMap<>();
        try {
            // The sid is decoded once before sending; if decoding throws, the raw value is sent
            // unchanged.
            ifengsid = URLDecoder.decode(ifengsid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        params.put("sid", ifengsid);
        params.put("client", "mobile");

        ImageUploadRequest req = new ImageUploadRequest(Request.Method.POST, FMApplication.getAppContext().getString(R.string
                .UploadImg), listener, errorListener, params, fileName, bitmapByte);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static FMRequest getCardList(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // gettype is sent empty but still counts in the signed text, as "gettype=&".
        para.add(new BasicNameValuePair("gettype", ""));
        return sendRequest(R.string.getCardList, para, listener, errorListener, tag);
    }

    public static FMRequest getCardById(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String ids, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // ids is sent as a single cid value; any joining of several ids is left to the caller.
        para.add(new BasicNameValuePair("cid", ids));
        return sendRequest(R.string.getCardById, para, listener, errorListener, tag);
    }

    public static FMRequest getBanner(Response
                                              .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        // No parameters: the banner path is appended to s_base_url and sent with an empty body and
        // no sign.
        return sendStaticRequest(listener, errorListener, tag,
                FMApplication.getAppContext().getString(R.string.getBanner));
    }

    public static FMRequest getTvInfo(Response
                                              .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                              tvid) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("tvid", tvid));
        return sendRequest(R.string.getTvInfo, para, listener, errorListener, tag);
    }

    public static FMRequest getStartPage(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        return sendStaticRequest(listener, errorListener, tag,
                FMApplication.getAppContext().getString(R.string.getStartPage));
    }

    public static FMRequest getCategory(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        String url = FMApplication.getAppContext().getString(R.string.getCategory);
        return sendStaticRequest(listener, errorListener, tag, url);
    }

    /**
     * Prefixes url with s_base_url and queues it with an empty body and no appid, token or sign.
     * Any parameters must already be formatted into url, as the callers do through getString with
     * format arguments.
     */
    private static FMRequest sendStaticRequest(Response
                                                       .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                               String url) {
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string.s_base_url)
                + url, "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Same as sendStaticRequest but against d_base_url, the host that sendRequest uses.
     */
    private static FMRequest sendDStaticRequest(Response
                                                        .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                                String url) {
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string.d_base_url)
                + url, "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static FMRequest getSpecial(Response
                                               .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                       String page) {
        // getString(id, args) fills the string resource's format placeholders with page.
        return sendStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R.string.getSpecial,
                page));
    }

    public static FMRequest getMyProgram(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                         String userId, String page) {
        // userId and page fill the resource's placeholders in that order; the user id goes only
        // into the path, nothing is signed.
        return sendDStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R
                .string.getMyProgram, userId, page));
    }

    public static FMRequest setMyProgram(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                         String userid, String programname, String img640_640, String programdesc) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userid));
        para.add(new BasicNameValuePair("programname", programname));
        para.add(new BasicNameValuePair("img640_640", img640_640));
        para.add(new BasicNameValuePair("programdesc", programdesc));
        // All four fields are signed as given; an empty image or description is still sent, for
        // example as "img640_640=".
        return sendRequest(R.string.setMyProgram, para, listener, errorListener, tag);
    }

    public static FMRequest getMySingle(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                        String userId, String page, String programId) {
        // Arguments fill the placeholders in the order userId, page, programId.
        return sendDStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R.string
                .getMySingle, userId, page, programId));
    }

    public static FMRequest getSpecialDetail(Response
                                                     .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                     id, String page) {
        // Sends the page as lowercase pagenum, while getSpecialDetail612 uses pageNum; the server
        // sees the name exactly as written, and the sign covers it.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("sid", id));
        para.add(new BasicNameValuePair("pagenum", page));
        return sendRequest(R.string.getSpecialDetail, para, listener, errorListener, tag);
    }

    public static FMRequest getSpecialDetail612(Response
                                                        .Listener<String> listener, Response.ErrorListener errorListener, String tag,
                                                String id, String page) {
        // Posts to getSpecialDetail611 with type fixed at "2" and the camel-case pageNum key.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("sid", id));
        para.add(new BasicNameValuePair("type", "2"));
        para.add(new BasicNameValuePair("pageNum", page));
        return sendRequest(R.string.getSpecialDetail611, para, listener, errorListener, tag);
    }

    public static FMRequest getHotPlay(Response
                                               .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        return sendStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R
                .string.getHotPlay));
    }

    public static FMRequest getHotDetailPlay(Response
                                                     .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                     id, String pagenum) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // The id is sent under lbid.
        para.add(new BasicNameValuePair("lbid", id));
        para.add(new BasicNameValuePair("pagenum", pagenum));
        return sendRequest(R.string.getHotDetailPlay, para, listener, errorListener, tag);
    }

    public static FMRequest getCategorySecond(Response
                                                      .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                      secondCategoryId) {
        // The second-level category id is formatted into the path; no body is sent.
        String url = FMApplication.getAppContext().getString(R.string.getSecondCategory, secondCategoryId);
        return sendStaticRequest(listener, errorListener, tag, url);
    }

    public static FMRequest getSearchHot(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        // An empty list still goes out with appid, timestamp, token and sign added by sendRequest.
        List<BasicNameValuePair> para = new ArrayList<>();
        return sendRequest(R.string.getSearchHot, para, listener, errorListener, tag);
    }

    public static FMRequest search(Response
                                           .Listener<String> listener, Response.ErrorListener errorListener, String tag, String keyword,
                                   String pagenum, String searchtype) {
        // keyword is signed raw but posted URL-encoded, so a keyword with spaces or non-ASCII text
        // appears encoded only in the body.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("keyword", keyword));
        para.add(new BasicNameValuePair("searchtype", searchtype));
        para.add(new BasicNameValuePair("pagenum", pagenum));

        return sendRequest(R.string.getSearch, para, listener, errorListener, tag);
    }

    public static FMRequest getProgramList(Response
                                                   .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                   categoryId, String page, String type) {
        // listtype carries the type argument; cid carries the category id.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("cid", categoryId));
        para.add(new BasicNameValuePair("pagenum", page));
        para.add(new BasicNameValuePair("listtype", type));

        return sendRequest(R.string.getProgramList, para, listener, errorListener, tag);
    }

    public static FMRequest getProgramDetail(Response
                                                     .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                     programId) {
        // Unsigned read; programId is formatted into the getProgramDetails_610 path.
        return sendStaticRequest(listener, errorListener, tag, FMApplication.getAppContext()
                .getString(R.string.getProgramDetails_610, programId));
    }

    /**
     * 获取个人主页头部数据
     */
    public static FMRequest getHeaderDetail(Response
                                                    .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                    userid, String targetId) {
        // Uses a fixed host instead of a base URL resource. userid and targetId are joined as raw
        // path segments with no encoding, so a value containing "/" or spaces changes the path.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + userid + "/" + targetId +
                "/getUserData_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    /**
     * @return 获取个人主页发布与发布数据
     */
    public static FMRequest getPersonProgram(Response
                                                     .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                     programId, String targetId, String Pagenum, String type) {
        // Path segments in order: programId, targetId, Pagenum, type.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + programId + "/" + targetId + "/" +
                Pagenum + "/" + type + "/getMyPublish_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    /**
     * @return 关注与取消
     */
    public static FMRequest getPersonFollow(Response
                                                    .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                    programId, String targetId, String type) {
        // The follow action is carried only by the path: programId, targetId, then type.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + programId + "/" + targetId +
                "/" + type + "/followOperation_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * @return 个人订阅
     */
    public static FMRequest getSubscribe(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                 programId) {
        // One path segment, programId, before the endpoint name.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + programId +
                "/getMySubscription_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    /**
     * @return 可能认识的朋友
     */
    public static FMRequest getFamiliarFriends(Response
                                                       .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                       programId) {
        // Same pattern as getSubscribe with a different endpoint name.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + programId +
                "/getListenersList_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * @return 推荐粉丝
     */
    public static FMRequest getTuiJianBlog(Response
                                                   .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                   programId, String pagenum) {
        // Path segments: programId, then pagenum.
        FMRequest req = new FMRequest("    http://fm.example" +
                "/fm/read/fmd/android/" + programId + "/" + pagenum +
                "/getRecommendUserList_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    /**
     * @return 我的喜欢
     */
    public static FMRequest getFavorite(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                programId) {
        // Same fixed-host pattern with a single programId segment.
        FMRequest req = new FMRequest("http://fm.example/fm/read/fmd/android/" + programId +
                "/getMyLike_610.html", "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Signed form of the program detail call, sending programId as the programid field instead of
     * in the path.
     */
    public static FMRequest getProgramDetail610(Response
                                                        .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                        programId) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("programid", programId));
        return sendRequest(R.string.getProgramDetail610, para, listener, errorListener, tag);
    }


    public static FMRequest Followl610(Response
                                               .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                               userId, String targetid, String type) {
        // The signed order puts mixed-case names by code unit: appid, targetUserId, timestamp,
        // token, type, userId.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userId", userId));
        para.add(new BasicNameValuePair("targetUserId", targetid));
        para.add(new BasicNameValuePair("type", type));
        return sendRequest(R.string.followOperation_610, para, listener, errorListener, tag);
    }

    public static FMRequest getProgramAudioList_613(Response
                                                            .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                            programId, String pagenum, String type) {
        // pid carries the program id; pageNum and type are sent as given.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("pid", programId));
        para.add(new BasicNameValuePair("pageNum", pagenum));
        para.add(new BasicNameValuePair("type", type));
        return sendRequest(R.string.getProgramAudioList_613, para, listener, errorListener, tag);
    }

    public static FMRequest getLiveList(Response
                                                .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                page, String type, String cityId) {
        // cityId is sent under the name pid.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("pagenum", page));
        para.add(new BasicNameValuePair("type", type));
        para.add(new BasicNameValuePair("pid", cityId));
        return sendRequest(R.string.getLiveList, para, listener, errorListener, tag);
    }

    public static FMRequest getLiveCityList(Response
                                                    .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        // No caller fields; sendRequest alone supplies the signed fields.
        List<BasicNameValuePair> para = new ArrayList<>();
        return sendRequest(R.string.getLiveCityList, para, listener, errorListener, tag);
    }


    /**
     * Hex-encodes the MD5 of plainText's UTF-8 bytes as 32 lowercase characters. Each byte is
     * widened to an int, moved into 0..255 and zero-padded to two digits: byte -1 becomes 255,
     * giving "ff", and byte 10 gives "0a". Any exception is printed and leaves the builder as it
     * was; with a throw before the loop this returns an empty string.
     */
    public static String md5(String plainText) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(plainText.getBytes("UTF-8"));
            byte[] b = md.digest();
            for (byte aB : b) {
                int i = aB;
                // Java bytes are signed, so negative values are raised by 256 before hex
                // formatting.
                if (i < 0)
                    i += 256;
                // Values below 16 would print as a single hex digit, so a leading zero keeps every
                // byte at exactly two characters.
                if (i < 16)
                    sb.append("0");
                sb.append(Integer.toHexString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


    /**
     * Returns null for a null or empty body without calling the parser; otherwise returns whatever
     * JsonTool.parseObject produces for the envelope type.
     */
    public static FMHttpResponse parseBaseHttpResponse(String httpResult) {
        return !TextUtils.isEmpty(httpResult) ? JsonTool.parseObject
                (httpResult, FMHttpResponse.class) : null;
    }

    public static boolean httpResponseSuccess(int code) {
        return code == RESPONSE_CODE_SUCCESS;
    }

    /**
     * True only for the empty, expired or wrong token codes; other failures, such as a wrong sign
     * or an expired request, are not resolved by refreshing the token.
     */
    public static boolean shouldRefreshToken(int code) {
        return code == RESPONSE_CODE_EMPTY_TOKEN
                || code == RESPONSE_CODE_TOKEN_EXPIRED
                || code == RESPONSE_CODE_WRONG_TOKEN;
    }

    /**
     * Fetches a new token with appid and appkey sent as plain form fields, unsigned, since
     * sendRequest would need the token being replaced. On code 0 the returned data is stored under
     * key_token and onComplete(true) runs. A parsed non-zero code or a null parse result calls
     * onComplete(false). An empty body calls nothing, and network errors reach the empty error
     * listener, so in those two cases the listener gets no callback.
     */
    public static FMRequest refreshToken(final TokenRefreshListener tokenListener) {
        Response.Listener<String> listener =
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            RefreshTokenResponse rtr = JsonTool.parseObject(response,
                                    RefreshTokenResponse
                                            .class);
                            if (rtr != null && rtr.getCode() == RESPONSE_CODE_SUCCESS) {
                                String token = rtr.getData();
                                // Stored before the callback, so a request resent from
                                // onComplete(true) already signs with the new token.
                                DictionaryUtils.getInstance().putString(FMApplication.getAppContext()
                                        .getString(R.string.key_token), token);
                                if (tokenListener != null) {
                                    tokenListener.onComplete(true);
                                }
                            } else if (tokenListener != null) {
                                tokenListener.onComplete(false);
                            }
                        }
                    }
                };
        Response.ErrorListener errorListener =
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                };
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
        // The app key is sent here as a field, whereas sendRequest only mixes it into the signed
        // text.
        para.add(new BasicNameValuePair("appkey", FMApplication.getAppContext().getString(R.string.appkey)));
        ((ArrayList) para).trimToSize();
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R
                .string.d_base_url) + FMApplication.getAppContext().getString(R
                .string.refreshToken), URLEncodedUtils.format(para, "UTF-8"),
                listener, errorListener);

        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, TAG_REGRESH_TOKEN);
        return req;
    }

    /**
     * Fetches one page of comments from the getCommentListUrl resource, which is a full URL. The
     * call is unsigned and is checked through skey from getCommentSkey(docname, docUrl). job is
     * fixed at 1, and results are ordered DESC by create_time. currentPage is passed through as
     * given; this code does not set where page numbering starts.
     */
    public static FMRequest getCommentListUrl(String docUrl, int currentPage, Response
            .Listener<String> listener,
                                       Response.ErrorListener errorListener, String tag,
                                       String docname) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("job", String.valueOf(1)));
        para.add(new BasicNameValuePair("p", String.valueOf(currentPage)));
        para.add(new BasicNameValuePair("pagesize", String.valueOf(COMMENT_PAGE_COUNT)));
        para.add(new BasicNameValuePair("format", "json"));
        para.add(new BasicNameValuePair("docUrl", docUrl));
        para.add(new BasicNameValuePair("channelId", FMApplication.getAppContext().getString(R.string
                .comment_channelid)));
        para.add(new BasicNameValuePair("order", "DESC"));
        para.add(new BasicNameValuePair("orderby", "create_time"));
        // getCommentSkey returns null when it fails, and then this pair carries a null value.
        para.add(new BasicNameValuePair("skey", getCommentSkey(docname, docUrl)));

        ((ArrayList) para).trimToSize();
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .getCommentListUrl), URLEncodedUtils.format(para, "UTF-8"),
                listener, errorListener);

        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Posts a comment to the publishComment URL without a sign. quoteId and mainid are left out
     * entirely when null or empty, so a top-level comment sends neither. The author comes from
     * AccountHelper: the nickname as userName and in ext2, and the comment sid.
     */
    public static FMRequest publishComment(String docUrl, String docName, String content,
                                           String quoteId, String mainid, Response
                                                   .Listener<String> listener,
                                           Response.ErrorListener errorListener,
                                           String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("docUrl", docUrl));
        para.add(new BasicNameValuePair("docName", docName));
        para.add(new BasicNameValuePair("content", content));
        if (!TextUtils.isEmpty(quoteId))
            para.add(new BasicNameValuePair("quoteId", quoteId));
        if (!TextUtils.isEmpty(mainid))
            para.add(new BasicNameValuePair("mainid", mainid));

        // skey is computed from docName and docUrl, the same pair of values getCommentListUrl uses
        // for the same document.
        para.add(new BasicNameValuePair("skey", getCommentSkey(docName, docUrl)));
        para.add(new BasicNameValuePair("channelId", FMApplication.getAppContext().getString(R.string
                .comment_channelid)));

        para.add(new BasicNameValuePair("rt", "sj"));
        para.add(new BasicNameValuePair("client", "1"));
        para.add(new BasicNameValuePair("userName", AccountHelper.getNickName()));
        // ext2 is sent as JSON text holding from=fm, guid and nickname; if a put throws, the
        // fields already added are still sent.
        JSONObject ext2 = new JSONObject();
        try {
            ext2.put("from", "fm");
            ext2.put("guid", AccountHelper.getIfengGuid());
            ext2.put("nickname", AccountHelper.getNickName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        para.add(new BasicNameValuePair("ext2", ext2.toString()));

        para.add(new BasicNameValuePair("sid", AccountHelper.getCommentSid()));


        ((ArrayList) para).trimToSize();
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .publishComment), URLEncodedUtils.format(para, "UTF-8"),
                listener, errorListener);

        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    /**
     * Sends a whole batch of subscription changes in one signed call. Each SubscribeObject becomes
     * {"objType","objId","statusSub"} with all three as strings, and the objects are collected
     * into a JSON array under data. An empty list sends "[]"; a null list throws
     * NullPointerException in the loop. The device id, userid and AccountHelper's sid go with it.
     */
    public static FMRequest changeSub(String userid, List<SubscribeObject> subscribeList, Response
            .Listener<String> listener,
                                      Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("devicename", DeviceTool.getDeviceId()));
        para.add(new BasicNameValuePair("userid", userid));
        para.add(new BasicNameValuePair("sid", AccountHelper.getSid()));
        JSONArray ja = new JSONArray();
        for (SubscribeObject so : subscribeList) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("objType", String.valueOf(so.getObjType()));
                jo.put("objId", String.valueOf(so.getObjId()));
                jo.put("statusSub", String.valueOf(so.getStatusSub()));
                // ja.put comes after all three field puts, so an object whose put throws is left
                // out whole, never half-filled.
                ja.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        para.add(new BasicNameValuePair("data", ja.toString()));
        return sendRequest(R.string.changeSub, para, listener, errorListener, tag);
    }

    public static FMRequest getMySubscription(String userid, Response
            .Listener<String> listener,
                                              Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userid));
        return sendRequest(R.string.getMySubscription, para, listener, errorListener, tag);
    }

    public static FMRequest getMyFavorites(String userid, Response
            .Listener<String> listener,
                                           Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userid));
        return sendRequest(R.string.getMyFavorites, para, listener, errorListener, tag);
    }

    /**
     * Same batching as changeSub, but each element carries statusCol and the call goes to
     * changeCollect.
     */
    public static FMRequest changeCollect(String userid, List<FavoriteObject> favList, Response
            .Listener<String> listener,
                                          Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("devicename", DeviceTool.getDeviceId()));
        para.add(new BasicNameValuePair("userid", userid));
        para.add(new BasicNameValuePair("sid", AccountHelper.getSid()));
        JSONArray ja = new JSONArray();
        for (FavoriteObject fo : favList) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("objType", String.valueOf(fo.getObjType()));
                jo.put("objId", String.valueOf(fo.getObjId()));
                jo.put("statusCol", String.valueOf(fo.getStatusCol()));
                ja.put(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        para.add(new BasicNameValuePair("data", ja.toString()));
        return sendRequest(R.string.changeCollect, para, listener, errorListener, tag);
    }

    public static FMRequest getPublish(Response.Listener<String> listener, Response
            .ErrorListener errorListener, String userId, int page, String type, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userId));
        // page is an int and is sent as its decimal string.
        para.add(new BasicNameValuePair("pagenum", String.valueOf(page)));
        para.add(new BasicNameValuePair("gettype", type));
        return sendRequest(R.string.getMyPublish, para, listener, errorListener, tag);
    }

    public static FMRequest getResourceList(Response.Listener<String> listener, Response
            .ErrorListener errorListener, String userId, String programid, int page, String order,
                                            String
                                                    tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userId));
        para.add(new BasicNameValuePair("pid", programid));
        para.add(new BasicNameValuePair("pagenum", String.valueOf(page)));
        // listorder carries order exactly as the caller gives it.
        para.add(new BasicNameValuePair("listorder", order));
        return sendRequest(R.string.getResourceList, para, listener, errorListener, tag);
    }

    public static FMRequest isListenDynamicUpdate(List<ListenDynamicItem> list, Response
            .Listener<String> listener,
                                                  Response.ErrorListener errorListener, String tag) {
        // isListenDynamicUpdate and isSubscribeUpdate post to the same isResourceUpdate endpoint;
        // they differ only in which ids and which saved uptime go in.
        List<BasicNameValuePair> para = getDynamicPara(list);
        return sendRequest(R.string.isResourceUpdate, para, listener, errorListener, tag);
    }

    public static FMRequest isSubscribeUpdate(Response.Listener<String> listener, Response.ErrorListener errorListener,
                                              String tag, List<Program> list) {
        List<BasicNameValuePair> para = getSubscribePara(list);
        return sendRequest(R.string.isResourceUpdate, para, listener, errorListener, tag);
    }

    /**
     * Sends the items' ids as a Gson list under data, each element a ListenDynamicHttpRequestPara
     * with only its id set. Unlike getDynamicPara, no uptime is sent.
     */
    public static FMRequest getUpdateResourceList(List<ListenDynamicItem> list, Response
            .Listener<String> listener,
                                                  Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        List<ListenDynamicHttpRequestPara> idList = new ArrayList<>();
        for (ListenDynamicItem item : list) {
            ListenDynamicHttpRequestPara paraa = new ListenDynamicHttpRequestPara();
            paraa.setId(String.valueOf(item.getId()));
            idList.add(paraa);
        }
        Gson gson = new Gson();
        // The anonymous TypeToken subclass records the full List element type so Gson serializes
        // the elements by that class.
        Type type = new TypeToken<List<ListenDynamicHttpRequestPara>>() {
        }.getType();
        String data = gson.toJson(idList, type);
        para.add(new BasicNameValuePair("data", data));
        return sendRequest(R.string.getUpdateResourceList, para, listener, errorListener, tag);
    }


    /**
     * Builds the pairs for isListenDynamicUpdate: data is a JSON list with pid set to each item's
     * id, and uptime is DynamicAction's stored update time. It returns a fresh ArrayList, as
     * sendRequest's cast needs. An empty list gives data "[]".
     */
    private static List<BasicNameValuePair> getDynamicPara(List<ListenDynamicItem> list) {
        List<ListenDynamicHttpRequest> reqList = new ArrayList<ListenDynamicHttpRequest>();
        for (ListenDynamicItem item : list) {
            ListenDynamicHttpRequest req = new ListenDynamicHttpRequest();
            req.setPid(String.valueOf(item.getId()));
            reqList.add(req);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<ListenDynamicHttpRequest>>() {
        }.getType();
        String data = gson.toJson(reqList, type);
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("uptime", DynamicAction.getDynamicNewUpdateTime()));
        para.add(new BasicNameValuePair("data", data));
        return para;
    }

    /**
     * Same as getDynamicPara but takes the ids from Program items and the uptime from
     * SubscribeAction, so the two kinds of update check keep separate times.
     */
    private static List<BasicNameValuePair> getSubscribePara(List<Program> list) {
        List<ListenDynamicHttpRequest> reqList = new ArrayList<ListenDynamicHttpRequest>();
        for (Program item : list) {
            ListenDynamicHttpRequest req = new ListenDynamicHttpRequest();
            req.setPid(String.valueOf(item.getId()));
            reqList.add(req);
        }
        Gson gson = new Gson();
        Type type = new TypeToken<List<ListenDynamicHttpRequest>>() {
        }.getType();
        String data = gson.toJson(reqList, type);
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("uptime", SubscribeAction.getSubscribeUpdateTime()));
        para.add(new BasicNameValuePair("data", data));
        return para;
    }


    public static FMRequest delPublish(Response.Listener<String> listener, Response
            .ErrorListener errorListener, String sid, String json, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // json is sent unchanged under data; building it is up to the caller.
        para.add(new BasicNameValuePair("sid", sid));
        para.add(new BasicNameValuePair("data", json));
        return sendRequest(R.string.ugcOperate, para, listener, errorListener, tag);
    }

    public static FMRequest getCardDetails(Response
                                                   .Listener<String> listener, Response.ErrorListener errorListener, String cid, int
                                                   pagenum, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // pagenum is an int here and is sent as its decimal string.
        para.add(new BasicNameValuePair("cid", cid));
        para.add(new BasicNameValuePair("pagenum", String.valueOf(pagenum)));
        return sendRequest(R.string.getCardDetails, para, listener, errorListener, tag);
    }

    public static FMRequest getResourceDetails(Response
                                                       .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                       rid) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("rid", rid));
        return sendRequest(R.string.getResourceDetails, para, listener, errorListener, tag);
    }

    public static FMRequest getResourceDetailsOld(Response
                                                          .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                          rid) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("rid", rid));
        return sendRequest(R.string.getResourceDetailsOld, para, listener, errorListener, tag);
    }


    /**
     * Both branches add the same four keys, accessToken, password, sourceUserId and userinfo, so
     * the signed key set is the same for either login type; only which values are empty changes.
     * For type "ifeng" the password and guid are sent; otherwise the user's token, uid and res. A
     * null fmtype throws NullPointerException at equals. deviceToken is the push client's device
     * id.
     */
    public static FMRequest login(Response.Listener<String> listener, Response
            .ErrorListener errorListener, User user, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("deviceName", DeviceTool.getDeviceId()));
        para.add(new BasicNameValuePair("platForm", "android"));
        para.add(new BasicNameValuePair("username", user.getIfengname()));
        para.add(new BasicNameValuePair("type", user.getFmtype()));
        para.add(new BasicNameValuePair("guid", user.getIfengGuid()));
        para.add(new BasicNameValuePair("deviceToken", Ipush.getDeviceId(FMApplication
                .getAppContext())));
        if (user.getFmtype().equals("ifeng")) {
            para.add(new BasicNameValuePair("accessToken", ""));
            para.add(new BasicNameValuePair("password", user.getPassword()));
            para.add(new BasicNameValuePair("sourceUserId", user.getIfengGuid()));
            para.add(new BasicNameValuePair("userinfo", ""));
        } else {
            para.add(new BasicNameValuePair("accessToken", user.getToken()));
            para.add(new BasicNameValuePair("sourceUserId", String.valueOf(user.getUid())));
            para.add(new BasicNameValuePair("userinfo", user.getRes()));
            para.add(new BasicNameValuePair("password", ""));
        }
        return sendRequest(R.string.login, para, listener, errorListener, tag);
    }

    public static FMRequest checkVersion(Response.Listener<String> listener, Response
            .ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("platform", "android"));
        // The version name comes from the string resources, not from the package manager.
        para.add(new BasicNameValuePair("version", FMApplication.getAppContext().getString(R.string.version_name)));
        return sendRequest(R.string.checkVersion, para, listener, errorListener, tag);
    }


    /**
     * Returns six lowercase hex characters: the MD5 of a fixed prefix plus the URL-encoded docname
     * and docurl, taken from index 2 through 7. Any exception leaves s null. For example, when md5
     * returns an empty string, substring(2, 8) throws, is caught, and the result is null.
     */
    public static String getCommentSkey(String docname, String docurl) {
        String s = null;
        try {
            s = md5("YOUR_COMMENT_SALT" + URLEncoder.encode(docname, "UTF-8") +
                    URLEncoder.encode(docurl, "UTF-8")).substring(2, 8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return s;

    }

    public static String getCommentUrl(String id) {
        // String.valueOf(Object) turns a null id into the text "null" before formatting.
        return FMApplication.getAppContext().getString(R.string.comment_url, String.valueOf(id));
    }

    public static String getLiveCommentUrl(String tvid) {
        // tvid is formatted into the live_comment_url resource, the same way getCommentUrl formats
        // its id.
        return FMApplication.getAppContext().getString(R.string.live_comment_url, String.valueOf
                (tvid));
    }

    public static FMRequest getPlayListByDirection(Response
                                                           .Listener<String> listener, Response.ErrorListener errorListener,
                                                   String tag, String rid,
                                                   String dir, String pid, String num) {
        // dir is sent as given alongside rid, pid and num; this code places no limit on num.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("rid", rid));
        para.add(new BasicNameValuePair("dir", dir));
        para.add(new BasicNameValuePair("pid", pid));
        para.add(new BasicNameValuePair("num", num));
        return sendRequest(R.string.getPlayListByDirection, para, listener, errorListener, tag);
    }

    public static FMRequest getProPlayList_613(Response
                                                       .Listener<String> listener, Response.ErrorListener errorListener,
                                               String tag, String rid,
                                               String type, String pid, String num) {
        // Same four-field shape as getPlayListByDirection, with type in place of dir and a
        // different endpoint.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("rid", rid));
        para.add(new BasicNameValuePair("type", type));
        para.add(new BasicNameValuePair("pid", pid));
        para.add(new BasicNameValuePair("num", num));
        return sendRequest(R.string.getProPlayList_613, para, listener, errorListener, tag);
    }

    public static FMRequest getMessage(Response
                                               .Listener<String> listener, Response.ErrorListener errorListener,
                                       String tag, String startTime, String pagenum) {
        // The path is formatted with AccountHelper's current user id and pagenum, on d_base_url.
        return sendDStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R
                        .string.getMsgList,

                AccountHelper.getUserId(), pagenum));
    }

    public static FMRequest report(String jd, Response
                                           .Listener<String> listener, Response.ErrorListener errorListener,
                                   String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // jd is sent as a single signed field.
        para.add(new BasicNameValuePair("jd", jd));
        return sendRequest(R.string.report, para, listener, errorListener, tag);
    }

    /**
     * Wraps the single record in a one-element JSON array, so saveData and saveDatas send statData
     * to the same endpoint in the same list shape.
     */
    public static FMRequest saveData(Response
                                             .Listener<String> listener, Response.ErrorListener errorListener,
                                     String tag, StatData statData) {
        List<BasicNameValuePair> para = new ArrayList<>();
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        array.add(gson.toJsonTree(statData));
        para.add(new BasicNameValuePair("statData", array.toString()));
        return sendRequest(R.string.saveData, para, listener, errorListener, tag);
    }

    public static FMRequest saveDatas(Response
                                              .Listener<String> listener, Response.ErrorListener errorListener,
                                      String tag,
                                      List<StatData> statdatas) {
        List<BasicNameValuePair> para = new ArrayList<>();
        Gson gson = new Gson();
        Type type = new TypeToken<List<StatData>>() {
        }.getType();
        // Serializes the whole list under one statData field; an empty list sends "[]".
        String json = gson.toJson(statdatas, type);
        para.add(new BasicNameValuePair("statData", json));
        return sendRequest(R.string.saveData, para, listener, errorListener, tag);
    }

    public static FMRequest getTvDetails(Response
                                                 .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                 tvid) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("tvid", tvid));
        return sendRequest(R.string.getTvDetails, para, listener, errorListener, tag);
    }

    public static FMRequest getSubListByDevicename(Response
                                                           .Listener<String> listener, Response.ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        // The device id is the only caller-side field, so the lookup depends on the device, not on
        // a logged-in user.
        para.add(new BasicNameValuePair("devicename", DeviceTool.getDeviceId()));
        return sendRequest(R.string.getSubListByDevicename, para, listener, errorListener, tag);
    }

    public static FMRequest getResourceNum(Response
                                                   .Listener<String> listener, Response.ErrorListener errorListener, String tag, String
                                                   pids) {
        // pids is formatted into the path as given, unsigned.
        return sendStaticRequest(listener, errorListener, tag, FMApplication
                .getAppContext().getString(R.string.getResourceNum, pids));
    }

    /**
     * Sends a GET with a query string rather than a form body, and it is unsigned. Most of the 14
     * fields are fixed; sid, rtype, title, desc, ip and addr vary. addr joins the saved province
     * and city with no separator and is empty when neither is stored in the "location"
     * preferences.
     */
    public static StringRequest ugc_getid(String ifengsid, Response
            .Listener<String> listener,
                                          Response.ErrorListener errorListener, String tag,
                                          String title, String desc, String tags, String rtype) {
        SharedPreferences sp = FMApplication.getAppContext().getSharedPreferences("location", Context.MODE_PRIVATE);
        String addr = sp.getString("province", "");
        addr += sp.getString("city", "");
        // The initial capacity of 14 matches the number of pairs added below.
        List<BasicNameValuePair> tempList = new ArrayList<>(14);
        tempList.add(new BasicNameValuePair("sid", ifengsid));
        tempList.add(new BasicNameValuePair("utype", "0"));
        tempList.add(new BasicNameValuePair("pl", "1"));
        tempList.add(new BasicNameValuePair("rtype", rtype));
        tempList.add(new BasicNameValuePair("title", title));
        tempList.add(new BasicNameValuePair("desc", desc));
        tempList.add(new BasicNameValuePair("tags", ""));
        tempList.add(new BasicNameValuePair("addr", addr));
        tempList.add(new BasicNameValuePair("x", ""));
        tempList.add(new BasicNameValuePair("y", ""));
        tempList.add(new BasicNameValuePair("pid", "2"));
        tempList.add(new BasicNameValuePair("ip", DeviceTool.getIpAdress()));
        tempList.add(new BasicNameValuePair("ctype", "0"));
        tempList.add(new BasicNameValuePair("rt", "json"));


        // The query is appended after "?" to the ugc_getid URL, so that resource must not already
        // contain a query string.
        StringRequest req = new StringRequest(Request.Method.GET, FMApplication
                .getAppContext().getString(R.string.ugc_getid) + "?" + URLEncodedUtils.format(tempList,
                "UTF-8"),
                listener, errorListener);

        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static StringRequest ugc_info(String ifengsid, Response
                                                 .Listener<String> listener,
                                         Response.ErrorListener errorListener, String tag, String
                                                 rid, String rtype) {
        // Three fields sent as a GET query on the ugc_info URL, unsigned.
        List<BasicNameValuePair> tempList = new ArrayList<>(3);
        tempList.add(new BasicNameValuePair("sid", ifengsid));
        tempList.add(new BasicNameValuePair("rid", rid));
        tempList.add(new BasicNameValuePair("rtype", rtype));

        StringRequest req = new StringRequest(Request.Method.GET, FMApplication
                .getAppContext().getString(R.string.ugc_info) + "?" + URLEncodedUtils.format(tempList,
                "UTF-8"),
                listener, errorListener);

        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Signs inline in the same way as sendRequest, but posts to s_base_url plus the add path
     * instead of d_base_url. A programid of 0 is sent as an empty string: 0 gives "programid=" and
     * 42 gives "programid=42". duration and size are sent as decimal strings.
     */
    public static FMRequest add(String userid, int programid, String title, String
            resourcelogo, String filepath, long duration,
                                long size, Response.Listener<String> listener, Response
            .ErrorListener errorListener, String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", userid));
        String programidStr;
        if (programid == 0) {
            programidStr = "";
        } else {
            programidStr = String.valueOf(programid);
        }
        para.add(new BasicNameValuePair("programid", programidStr));
        para.add(new BasicNameValuePair("title", title));
        para.add(new BasicNameValuePair("resourcelogo", resourcelogo));
        para.add(new BasicNameValuePair("filepath", filepath));
        para.add(new BasicNameValuePair("duration", String.valueOf(duration)));
        para.add(new BasicNameValuePair("size", String.valueOf(size)));
        para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
        para.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        para.add(new BasicNameValuePair("token", DictionaryUtils.getInstance().getString(FMApplication
                .getAppContext()
                .getString(R.string.key_token))));

        String plainText = "";

        // appid, timestamp and token are added before sorting so the sign covers them; sign goes
        // last, after hashing, as in sendRequest.
        Collections.sort(para, comparator);
        for (int i = 0; i < para.size(); i++) {
            BasicNameValuePair bnvp = para.get(i);
            plainText += bnvp.getName() + "=" + bnvp.getValue() + "&";
        }
        plainText += FMApplication.getAppContext().getString(R.string.appkey);
        String sign = md5(plainText);
        sign = sign.toUpperCase(Locale.US);
        para.add(new BasicNameValuePair("sign", sign));
        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .s_base_url) + FMApplication.getAppContext().getString(R.string.add),
                paraStr, listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    public static StringRequest getShare_610(String synctype,
                                             String qqtoken, String qqopenid, String sinaaccess_token,
                                             String resourceid, Response.Listener<String> listener, Response.ErrorListener
                                                     errorListener, String tag) {
        // Sent unsigned to s_base_url plus the getShare_610 path; the FMRequest built here is
        // returned as the StringRequest the signature declares.
        List<BasicNameValuePair> para = new ArrayList<>();

        para.add(new BasicNameValuePair("synctype", synctype));
        para.add(new BasicNameValuePair("qqtoken", qqtoken));
        para.add(new BasicNameValuePair("qqopenid", qqopenid));
        para.add(new BasicNameValuePair("sinaaccess_token", sinaaccess_token));
        para.add(new BasicNameValuePair("resourceid", resourceid));
        para.add(new BasicNameValuePair("qqappid", "YOUR_QQ_APP_ID"));
        para.add(new BasicNameValuePair("sinasource", "YOUR_SINA_APP_KEY"));
        para.add(new BasicNameValuePair("pf", "android"));
        para.add(new BasicNameValuePair("v", FMApplication.getAppContext().getString(R.string.version_name)));

        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .s_base_url) + FMApplication.getAppContext().getString(R.string.getShare_610),
                paraStr, listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * response rids has collected
     *
     * @param ac            action type
     */
    public static FMRequest isExist_610(Response
                                                .Listener<String> listener,
                                        Response.ErrorListener errorListener, String tag,
                                        int ac, String objidJsonArray) {
        // Both ac and the JSON array text fill the placeholders of the isExist_610 resource, a
        // full URL; this code inserts the array text without encoding it.
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .isExist_610, String.valueOf(ac), objidJsonArray),
                "",
                listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static FMRequest getDefaultResourceList_610(String userid, String pagenum, Response
            .Listener<String> listener,
                                                       Response.ErrorListener errorListener,
                                                       String tag) {
        // A full URL resource formatted with userid and pagenum; no base URL prefix and no sign.
        String url = FMApplication.getAppContext().getString(R.string.getDefaultResourceList_610, userid,
                pagenum);
        FMRequest req = new FMRequest(url, "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Signs inline with the same steps as sendRequest but posts to the updateResourceProgram URL
     * as given, with no base prefix. Unlike add, a programid of 0 is sent as "0".
     */
    public static FMRequest updateResourceProgram(int programid, String ridlist, Response
            .Listener<String> listener,
                                                  Response.ErrorListener errorListener,
                                                  String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("programid", String.valueOf(programid)));
        para.add(new BasicNameValuePair("ridlist", ridlist));
        para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
        para.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        para.add(new BasicNameValuePair("token", DictionaryUtils.getInstance().getString(FMApplication
                .getAppContext()
                .getString(R.string.key_token))));

        String plainText = "";

        // Sorting has to come after the appid, timestamp and token fields are added so that they
        // fall in signed order.
        Collections.sort(para, comparator);
        for (int i = 0; i < para.size(); i++) {
            BasicNameValuePair bnvp = para.get(i);
            plainText += bnvp.getName() + "=" + bnvp.getValue() + "&";
        }
        plainText += FMApplication.getAppContext().getString(R.string
                .appkey);
        String sign = md5(plainText);
        sign = sign.toUpperCase(Locale.US);
        para.add(new BasicNameValuePair("sign", sign));
        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .updateResourceProgram),
                paraStr, listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    /**
     * Same inline signing as updateResourceProgram, posting resourceid, title and img640_640 to
     * the updateResource URL.
     */
    public static FMRequest updateResource(int resourceid, String title, String img640_640,
                                           Response
                                                   .Listener<String> listener,
                                           Response.ErrorListener errorListener,
                                           String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("resourceid", String.valueOf(resourceid)));
        para.add(new BasicNameValuePair("title", title));

        para.add(new BasicNameValuePair("img640_640", img640_640));
        para.add(new BasicNameValuePair("appid", FMApplication.getAppContext().getString(R.string.appid)));
        para.add(new BasicNameValuePair("timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        para.add(new BasicNameValuePair("token", DictionaryUtils.getInstance().getString(FMApplication
                .getAppContext()
                .getString(R.string.key_token))));

        String plainText = "";

        // The sign covers all six pairs in name order: appid, img640_640, resourceid, timestamp,
        // title, token.
        Collections.sort(para, comparator);
        for (int i = 0; i < para.size(); i++) {
            BasicNameValuePair bnvp = para.get(i);
            plainText += bnvp.getName() + "=" + bnvp.getValue() + "&";
        }
        plainText += FMApplication.getAppContext().getString(R.string
                .appkey);
        String sign = md5(plainText);
        sign = sign.toUpperCase(Locale.US);
        para.add(new BasicNameValuePair("sign", sign));
        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .updateResource),
                paraStr, listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static FMRequest logout_610(Response
                                               .Listener<String> listener,
                                       Response.ErrorListener errorListener,
                                       String tag) {
        // The logout path is formatted with the current user id and the push device id, on
        // s_base_url, unsigned.
        return sendStaticRequest(listener, errorListener, tag, FMApplication
                .getAppContext().getString(R.string.logout_610, AccountHelper.getUserId(), Ipush.getDeviceId(FMApplication
                .getAppContext())));
    }

    /**
     * Posts userid, deviceToken and platform as an unsigned form body to a full URL resource.
     */
    public static FMRequest reportingToken_610(Response
                                                       .Listener<String> listener,
                                               Response.ErrorListener errorListener,
                                               String tag) {
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userid", AccountHelper.getUserId()));
        FMApplication context = FMApplication.getAppContext();
        para.add(new BasicNameValuePair("deviceToken", Ipush.getDeviceId(context)));
        para.add(new BasicNameValuePair("platform", "android"));
        String paraStr = URLEncodedUtils.format(para, "UTF-8");
        FMRequest req = new FMRequest(FMApplication
                .getAppContext().getString(R.string.reportingToken_610),
                paraStr,
                listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }


    public static FMRequest getfollowlist_610(String userId, String targetUserId, String pageNum, Response
            .Listener<String> listener, Response.ErrorListener errorListener,
                                              String tag) {
        // Follow list goes to d_base_url; the placeholders are userId, targetUserId, pageNum in
        // that order.
        return sendDStaticRequest(listener, errorListener, tag, FMApplication.getAppContext().getString(R.string
                .getfollowlist_610, userId, targetUserId, pageNum));
    }

    public static FMRequest getfanslist_610(String userId, String targetUserId, String pageNum, Response
            .Listener<String> listener, Response.ErrorListener errorListener,
                                            String tag) {
        // Fans list goes to s_base_url, unlike the follow list, with the same three placeholders.
        return sendStaticRequest(listener, errorListener, tag, FMApplication.getAppContext()
                .getString(R.string.getfanslist_610, userId, targetUserId, pageNum));

    }

    /**
     * 个人主页头部数据更新
     */
    public static FMRequest userDataUpdate_610(String userId, String userBackgroundUrl, String headImgUrl, String
            nickName, String userIntro, Response
                                                       .Listener<String> listener,
                                               Response.ErrorListener errorListener,
                                               String tag) {
        // All five profile fields are signed and sent, including empty ones; the server gets the
        // full set each time.
        List<BasicNameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("userId", userId));
        para.add(new BasicNameValuePair("userBackgroundUrl", userBackgroundUrl));
        para.add(new BasicNameValuePair("headImgUrl", headImgUrl));
        para.add(new BasicNameValuePair("nickName", nickName));
        para.add(new BasicNameValuePair("userIntro", userIntro));
        return sendRequest(R.string.userDataUpdate_610, para, listener, errorListener, tag);
    }

    public static FMRequest getUserDataByGuid_610(String guids, Response
            .Listener<String> listener,
                                                  Response.ErrorListener errorListener, String tag) {
        // guids is formatted into the path as given.
        return sendStaticRequest(listener, errorListener, tag, FMApplication
                .getAppContext().getString(R.string.getUserDataByGuid_610, guids));
    }

    public static FMRequest getShareWeiboImage(Response
                                                       .Listener<String> listener,
                                               Response.ErrorListener errorListener,
                                               String tag) {
        // A full URL resource with an empty body; no user or device data is sent.
        FMRequest req = new FMRequest(FMApplication.getAppContext().getString(R.string
                .getShareWeiboImage),
                "", listener, errorListener);
        req.setShouldCache(false);
        FMApplication.getAppContext().addToRequestQueue(req, tag);
        return req;
    }

    public static FMRequest getSpecialResList_611(String sid, String rid, String num, Response
            .Listener<String> listener,
                                                  Response.ErrorListener errorListener,
                                                  String tag) {
        // The capacity of 3 covers only the caller's fields; sendRequest appends four more, the
        // list grows, and trimToSize then shrinks it.
        List<BasicNameValuePair> para = new ArrayList<>(3);
        para.add(new BasicNameValuePair("sid", sid));
        para.add(new BasicNameValuePair("rid", rid));
        para.add(new BasicNameValuePair("num", num));
        return sendRequest(R.string.getSpecialResList_611, para, listener, errorListener, tag);
    }

    /**
     * Callback for refreshToken: true only after the new token has been stored, false when the
     * server returned a non-zero code or nothing parseable.
     */
    public interface TokenRefreshListener {
        void onComplete(boolean success);
    }
}
