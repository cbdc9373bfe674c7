/*
 * Holds a click report: the generic loader fills a total count, and each element of the data array
 * becomes a Clicker that pairs a member with that member's click count. Both the data array and
 * each clicker's member object are required.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickDetail extends GenericJsonConverter {

    private int total;
    private List<Clicker> clickers;

    /**
     * Loaded once for each element of the data array by extractObjectsFromArray.
     */
    public static class Clicker extends GenericJsonConverter {

        private MemberInfo member;
        private int clicks;

        @Override
        public void loadFromJson(JSONObject json) throws JSONException {
            populateObjectFromJson(this, json, true, "member");

            member = new MemberInfo();
            member.loadFromJson(json.getJSONObject("member"));
        }

        public MemberInfo getMember() {
            return member;
        }

        public int getClicks() {
            return clicks;
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {

        populateObjectFromJson(this, json, true, "data");

        // getJSONArray throws JSONException when data is missing, so an empty report still needs
        // an empty array.
        clickers = extractObjectsFromArray(Clicker.class, json.getJSONArray("data"));
    }

    public int getTotal() {
        return total;
    }

    public List<Clicker> getClickers() {
        return clickers;
    }
}
