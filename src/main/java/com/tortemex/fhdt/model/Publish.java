/*
 * A read-only page that holds a program list and an audio list, each with its own total. A
 * response is read from the pair that matches its gettype. The other pair keeps the defaults null
 * and 0 if the response omits it.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 我的发布一页：gettype 1 为节目（listProgram），2 为音频（listResource），Count 为总数
 */
public class Publish {
    private int listProgramCount;
    private List<CardProgram> listProgram;
    private int listResourceCount;
    private List<CardResource> listResource;

    public int getListProgramCount() {
        return listProgramCount;
    }

    public List<CardProgram> getListProgram() {
        return listProgram;
    }

    public int getListResourceCount() {
        return listResourceCount;
    }

    public List<CardResource> getListResource() {
        return listResource;
    }
}
