/*
 * Card data model with string-coded source, jump, show-place and type fields plus a sort value and
 * a local sort and type. Identity is the id alone: equals and hashCode look only at id, and
 * copyValues refreshes a card from another with the same id. Parcelling carries the twelve scalar
 * fields only, so newCard and the five nested list fields come back as false and null after
 * createFromParcel.
 */
package com.tortemex.fhdt.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Card implements Parcelable {

    /**
     * Show-place, jump and type codes are strings, so comparisons need equals, not ==.
     */
    public static final String SHOW_PLACE_TYPE_BEFORE = "1";//显示前
    public static final String SHOW_PLACT_TYPE_AFTER = "2";//显示后
    public static final String JUMP_TYPE_RECOMMEND = "1";//跳转推荐
    public static final String TYPE_FIXED = "1";
    public static final String TYPE_VISIBLE = "2";
    public static final String TYPE_INVISIBLE = "3";

    //来源分类
    public static final String SOURCE_TYPE_PROGRAM = "1";
    public static final String SOURCE_TYPE_LIVE = "2";
    public static final String SOURCE_TYPE_SPECIAL = "3";
    public static final String SOURCE_TYPE_RANK = "4";
    public static final String SOURCE_TYPE_AUDIO = "5";

    public static final String JUMP_TYPE_LIST = "2";//跳转列表
    /**
     * Defaults to "" so copyValues can call id.equals, unless setId later stores null.
     */
    protected String id = "";
    protected String sourceType = "";
    protected String jumpType = "";
    protected String showNum = "";
    protected String nodeId = "";
    protected String showPlace = "";
    protected String cardTitle = "";
    protected String updateTime = "";
    protected String type = "";
    /**
     * localType and localSort are left alone by copyValues, so local ordering survives a refresh
     * from another card.
     */
    protected String localType = "";
    protected int sort = 0;
    protected int localSort = 0;
    /**
     * Not parcelled, so an unparcelled card always reads false.
     */
    private boolean newCard;

    /**
     * The nested category and list fields stay null until set and are not parcelled.
     */
    private CardCategory listCategory;
    private List<CardResource> listReource;
    private List<CardSpecial> listSpecial;
    private List<CardTv> listTv;
    private List<CardProgram> listProgram;

    public Card() {
    }

    /**
     * Reads in the exact order writeToParcel writes: ten strings, then sort and localSort.
     */
    public Card(Parcel parcel) {
        this.id = parcel.readString();
        this.sourceType = parcel.readString();
        this.jumpType = parcel.readString();
        this.showNum = parcel.readString();
        this.nodeId = parcel.readString();
        this.showPlace = parcel.readString();
        this.cardTitle = parcel.readString();
        this.updateTime = parcel.readString();
        this.type = parcel.readString();
        this.localType = parcel.readString();
        this.sort = parcel.readInt();
        this.localSort = parcel.readInt();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getJumpType() {
        return jumpType;
    }

    public void setJumpType(String jumpType) {
        this.jumpType = jumpType;
    }

    public String getShowNum() {
        return showNum;
    }

    public void setShowNum(String showNum) {
        this.showNum = showNum;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }


    public String getShowPlace() {
        return showPlace;
    }

    public void setShowPlace(String showPlace) {
        this.showPlace = showPlace;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CardCategory getListCategory() {
        return listCategory;
    }

    public void setListCategory(CardCategory listCategory) {
        this.listCategory = listCategory;
    }

    public List<CardResource> getListReource() {
        return listReource;
    }

    public void setListReource(List<CardResource> listReource) {
        this.listReource = listReource;
    }

    public List<CardSpecial> getListSpecial() {
        return listSpecial;
    }

    public void setListSpecial(List<CardSpecial> listSpecial) {
        this.listSpecial = listSpecial;
    }

    public List<CardTv> getListTv() {
        return listTv;
    }

    public void setListTv(List<CardTv> listTv) {
        this.listTv = listTv;
    }

    public List<CardProgram> getListProgram() {
        return listProgram;
    }

    public void setListProgram(List<CardProgram> listProgram) {
        this.listProgram = listProgram;
    }

    public String getLocalType() {
        return localType;
    }

    public void setLocalType(String localType) {
        this.localType = localType;
    }

    public boolean isNewCard() {
        return newCard;
    }

    public void setNewCard(boolean newCard) {
        this.newCard = newCard;
    }

    @Override
    public boolean equals(Object o) {
        // v starts true and is cleared only by a type mismatch or differing ids; two cards with id
        // "7" are equal whatever their titles.
        boolean v = true;
        if (this == o) {
            v = true;
        } else if (!(o instanceof Card)) {
            v = false;
        } else {
            Card other = (Card) o;
            // Null-safe: two null ids count as equal.
            if (id != null ? !id.equals(other.id) : other.id != null) v = false;
        }
        return v;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getLocalSort() {
        return localSort;
    }

    public void setLocalSort(int localSort) {
        this.localSort = localSort;
    }

    @Override
    public int hashCode() {
        // Matches equals by using id only, 0 for a null id, so equal cards land in the same hash
        // bucket in sets and maps.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * 复制成员信息，除了Id ,localType, localSort, newCard, listCategory, listReource,listSpecial,listTv,listProgram
     *
     * @param card
     */
    public void copyValues(Card card) {
        // Does nothing when ids differ; throws NullPointerException if this card's id or the
        // argument is null.
        if (this.id.equals(card.getId())) {
            this.sourceType = card.getSourceType();
            this.jumpType = card.getJumpType();
            this.showNum = card.getShowNum();
            this.nodeId = card.getNodeId();
            this.showPlace = card.getShowPlace();
            this.cardTitle = card.getCardTitle();
            this.updateTime = card.getUpdateTime();
            this.type = card.getType();
            // sort is refreshed here while localSort is kept.
            this.sort = card.getSort();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Card(Parcel) constructor field for field.
        out.writeString(id);
        out.writeString(sourceType);
        out.writeString(jumpType);
        out.writeString(showNum);
        out.writeString(nodeId);
        out.writeString(showPlace);
        out.writeString(cardTitle);
        out.writeString(updateTime);
        out.writeString(type);
        out.writeString(localType);
        out.writeInt(sort);
        out.writeInt(localSort);
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }

        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }
    };
}
