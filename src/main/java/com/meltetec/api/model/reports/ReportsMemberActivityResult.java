/*
 * Success and error counts plus a list of member activities, read from a JSON report response.
 * loadFromJson lets the generic converter fill the scalar fields while skipping data and errors.
 * It then builds the list from the data array itself.
 */
package com.meltetec.api.model.reports;

import com.meltetec.api.model.GenericJsonConverter;
import com.meltetec.api.model.list.MemberActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsMemberActivityResult extends GenericJsonConverter {
    private int successCount;
    private int errorCount;
    private List<MemberActivity> data = new ArrayList<MemberActivity>();

    @Override
    public void loadFromJson(JSONObject json) throws JSONException {
        populateObjectFromJson(this, json, true, "data", "errors");

        // A missing or null data key keeps the initial empty list.
        if (!json.isNull("data")) {
            data = extractObjectsFromArray(MemberActivity.class, json.getJSONArray("data"));
        }
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public List<MemberActivity> getData() {
        return data;
    }
}
