/*
 * Turns a server notify packet into a serializable notification model. The constructor copies the
 * packet's ids and maps its notify type to a string. It then reads title, content, expiry, popup
 * delay and an extra string map out of the packet's JSON body, which is also kept whole so it can
 * be forwarded later. After construction only the type can be changed.
 */
package com.tortemex.ipush.client.model;

import com.tortemex.ipush.protocol.model.NotifyMsgPacket;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgModel implements Serializable {
    private static final long serialVersionUID = 8447090490173576284L;

    private Long msgId = 0L;

    private String appId;

    private int styleId;

    private int delayPopup;

    /**
     * Stays "1" when the packet's notify type is anything other than 1, 2 or 3, because the
     * mapping below only overwrites it for those values.
     */
    private String type = "1";

    private String title, content, jsonStr;

    private Map<String, String> extra = null;

    private int expiredTime;

    public MsgModel(NotifyMsgPacket p) throws JSONException {
        delayPopup = 0;
        msgId = p.getMsgId();
        appId = p.getAppId();

        if (p.getNotifyType() == 1)
            type = "1";
        else if (p.getNotifyType() == 2)
            type = "2";
        else if (p.getNotifyType() == 3)
            type = "3";
        jsonStr = p.getMsg();

        // Throws JSONException out of the constructor when the body is not a JSON object; each key
        // below is read only when present and non-null, so absent keys leave strings null and ints
        // at 0.
        JSONObject jo = new JSONObject(jsonStr);
        if (!jo.isNull("title"))
            title = jo.getString("title");

        if (!jo.isNull("content"))
            content = jo.getString("content");

        if (!jo.isNull("expiredTime"))
            expiredTime = jo.getInt("expiredTime");

        if (!jo.isNull("delayPopup"))
            delayPopup = jo.getInt("delayPopup");

        // Extra values are read with getString, so every entry is stored as a string; the map
        // stays null when the key is absent.
        if (!jo.isNull("extra")) {
            JSONObject jo_extra = jo.getJSONObject("extra");
            extra = new HashMap<String, String>();
            if (jo_extra != null) {
                Iterator iter = jo_extra.keys();
                while (iter.hasNext()) {
                    Object key = iter.next();
                    extra.put(key.toString(), jo_extra.getString((String) key));
                }
            }
        }
    }

    public String getJsonStr() {
        return jsonStr;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    public int getStyleId() {
        return styleId;
    }

    public int getDelayPopup() {
        return delayPopup;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getAppId() {
        return appId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
