/*
 * Finds the app's distribution channel id and name. Each lookup first reads a cached dictionary
 * value. If that is empty, it opens the installed APK at the application's source path as a zip
 * and stops at the first entry whose name begins with "META-INF/channel_ifeng". The id is taken
 * from that entry's name, and the name from an XML string inside it. Manifest meta-data is the
 * fallback, and whichever value results is written back under its Const key so later calls skip
 * the zip scan.
 */
package com.tortemex.fhdt.toolbox;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Xml;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChannelUtil {
    /**
     * Returns the cached id only when it is non-empty; an empty cached value makes the whole scan
     * run again on the next call.
     */
    public static String getChannelId(Context context) {
        String result = DictionaryUtils.getInstance().getString(Const.KEY_CHANNEL_ID);
        if (TextUtils.isEmpty(result)) {
            ApplicationInfo ai = context.getApplicationInfo();
            String sourceDir = ai.sourceDir;
            // Stays empty when no entry matches or the zip cannot be opened, and that empty value
            // sends the code to the meta-data fallback below.
            String channelEntry = "";
            ZipFile zipfile = null;
            try {
                zipfile = new ZipFile(sourceDir);
                Enumeration<?> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = ((ZipEntry) entries.nextElement());
                    String name = ze.getName();
                    if (name.startsWith("META-INF/channel_ifeng")) {
                        channelEntry = name;
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The prefix itself holds one underscore, so any matching name splits into at least
            // two parts, while the empty default splits into one. For "META-INF/channel_ifeng_abc"
            // there are three parts and the substring from index 22 is "_abc".
            String[] channelInfoArray = channelEntry.split("_");
            if (channelInfoArray.length >= 2) {
                // strip the "META-INF/channel_ifeng" prefix
                result = channelEntry.substring(22, channelEntry.length());
            } else {
                result = getInnerChannelId(context);
            }
            // The fallback's result is cached as well, so once a meta-data value is stored the APK
            // is not scanned again.
            DictionaryUtils.getInstance().putString(Const.KEY_CHANNEL_ID, result);
        }
        return result;
    }

    public static String getChannelName(Context context) {
        String result = DictionaryUtils.getInstance().getString(Const.KEY_CHANNEL_NAME);
        if (TextUtils.isEmpty(result)) {
            ApplicationInfo ai = context.getApplicationInfo();
            String sourceDir = ai.sourceDir;
            ZipFile zipfile = null;
            try {
                zipfile = new ZipFile(sourceDir);
                Enumeration<?> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = ((ZipEntry) entries.nextElement());
                    String name = ze.getName();
                    if (name.startsWith("META-INF/channel_ifeng")) {
                        // The stream is handed to getChannelFromXml, which closes it, and the zip
                        // itself is closed afterwards in the finally block.
                        InputStream inputStream = zipfile.getInputStream(ze);
                        result = getChannelFromXml(inputStream);
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Covers a missing entry, a read failure and an XML without the wanted tag, since each
            // of these leaves result null or empty.
            if (TextUtils.isEmpty(result)) {
                result = getInnerChannelName(context);
            }
            DictionaryUtils.getInstance().putString(Const.KEY_CHANNEL_NAME, result);
        }
        return result;
    }

    private static String getChannelFromXml(InputStream inputStream) {
        String channelName = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        // 找到name为umeng_channel的string标签就取出其文本
                        if ("string".equals(tag)) {
                            // Only the first attribute is checked, so the name attribute must come
                            // first on the tag for a match.
                            if ("name".equals(parser.getAttributeName(0)) && "umeng_channel".equals(parser.getAttributeValue(0))) {
                                // Moves to the event after the start tag, whose text is taken as
                                // the channel name.
                                parser.next();
                                channelName = parser.getText();
                                return channelName;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also runs on the early return inside the loop, so the stream is closed on every path
            // out of this method.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Still null when the document ends or fails to parse before a matching tag appears.
        return channelName;
    }

    private static String getInnerChannelName(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data key makes the Bundle return null here.
            return appInfo.metaData.getString("INNER_UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getInnerChannelId(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key, so the id is then "0", the same value
            // returned when the package lookup fails.
            int msg = appInfo.metaData.getInt("INNER_PUBLISHID");
            return String.valueOf(msg);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }
}
