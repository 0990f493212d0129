/*
 * A read-only category node with four content lists. Nothing here checks which list is filled, so
 * any list field missing from the response stays null, and callers must allow for that.
 */
package com.tortemex.fhdt.model;

import java.util.List;

/**
 * 卡片关联的分类节点（"更多"跳转到该分类），带该分类下的卡片内容
 */
public class CardCategory {
    private String id;
    private String nodeName;
    private String nodeType;
    private List<CardProgram> listProgram;
    /**
     * The field and its getter are both spelled listReource; use that name as it stands.
     */
    private List<CardResource> listReource;
    private List<CardTv> listTv;
    private List<CardSpecial> listSpecial;

    public String getId() {
        return id;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public List<CardProgram> getListProgram() {
        return listProgram;
    }

    public List<CardResource> getListReource() {
        return listReource;
    }

    public List<CardTv> getListTv() {
        return listTv;
    }

    public List<CardSpecial> getListSpecial() {
        return listSpecial;
    }
}
