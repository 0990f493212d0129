/*
 * Groups a card id with a count and raw Gson JSON elements.
 */
package com.tortemex.fhdt.model;

import com.google.gson.JsonElement;

import java.util.List;

public class RecommendCard {
    public String id;  // title id
    public int cardListCount;
    public List<JsonElement> cardList;
}
