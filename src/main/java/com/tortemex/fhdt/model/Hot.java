/*
 * A read-only page of the hot list. programListCount is the full total, so it can exceed
 * programList.size().
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 热播榜单一页：programListCount 为总数，programList 为当前页节目
 */
public class Hot {
    private int programListCount;
    private List<Program> programList;

    public int getProgramListCount() {
        return programListCount;
    }

    public List<Program> getProgramList() {
        return programList;
    }
}
