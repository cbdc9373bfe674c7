/*
 * Holds the click counts for one tracked URL of a campaign and fills every field through the
 * inherited generic loader, with no keys excluded.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignClick extends GenericJsonConverter {
    private String url;
    private int clicks;
    private double clicksPercent;
    private int unique;
    private double uniquePercent;
    private int tid;
    
    public String getUrl() {
        return url;
    }

    public int getClicks() {
        return clicks;
    }

    public double getClicksPercent() {
        return clicksPercent;
    }

    public int getUnique() {
        return unique;
    }

    public double getUniquePercent() {
        return uniquePercent;
    }

    /**
     * Exposes the tid field under the longer name getTrackId.
     */
    public int getTrackId() {
        return tid;
    }
    
    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true);
    }
}
