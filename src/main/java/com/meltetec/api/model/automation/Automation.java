package com.meltetec.api.model.automation;

import com.meltetec.api.model.campaign.Campaign;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single Automation definition.
 */
public class Automation extends Campaign {
    /**
     * Automation is a Campaign whose children are themselves Automations, loaded recursively from
     * the same JSON shape.
     */
    public String listName;
    public String workflow;
    public String event;
    public String delay;
    public Integer childrenCount;
    public List<Automation> children;
    
    /**
     * Populates the campaign fields first and then the child automations,
     * which default to an empty list when the JSON has none.
     *
     * @param json contains the JSON object to backfill from.
     * @throws org.json.JSONException for parsing errors
     */
    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        super.loadFromJson(json);
        
        // The base loader sets "children" aside, so they are read only here. Each child goes
        // through this same method, so nested children load too.
        if (json.has("children")) {
            children = extractObjectsFromArray(Automation.class,
                json.getJSONArray("children"));
        } else {
            children = Collections.emptyList();
        }
    }
    
    @Override
    public boolean populateParent() {
        return true;
    }
    
    public String getListName() {
        return listName;
    }
    
    public String getWorkflow() {
        return workflow;
    }
    
    public String getEvent() {
        return event;
    }
    
    public String getDelay() {
        return delay;
    }
    
    /**
     * Returns -1 when no children count was loaded, so callers can tell an absent count from a
     * real zero.
     */
    public int getChildrenCount() {
        return childrenCount == null ? -1 : childrenCount;
    }
    
    public List<Automation> getChildren() {
        return children;
    }
}
