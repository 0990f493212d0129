/*
 * Stores both values as strings and hands them out as ints. Each getter parses its value again on
 * every call through toInt.
 */
package com.tortemex.fhdt.model.httpModel;

/**
 * getResourceNum 返回的一项：节目ID和节目音频总数，接口可给数字或字符串
 */
public class ResourceNumResponse {
    private String programid;
    private String count;

    public int getRealProgramid() {
        return toInt(programid);
    }

    public int getRealCount() {
        return toInt(count);
    }

    /**
     * A null, empty or non-numeric value, or one beyond int range, yields 0. So "15" gives 15, and
     * "abc" gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
