package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ListMember extends GenericJsonConverter
{
    private String email;
    private Date timestamp;
    private String reason;
    private String reasonText;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        // Nothing is excluded or set by hand here, so all four fields, the Date timestamp
        // included, depend entirely on what the generic fill can map.
        populateObjectFromJson(this, result, true);
    }

    /**
     * @return Member email address
     */
    public String getEmail()
    {
        return email;
    }

    /**
     * @return Date/time unsubscribe/cleaning took place
     */
    public Date getTimestamp()
    {
        return timestamp;
    }

    /**
     * @return Why unsubscribe/cleaning took place
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * @return Reason text if "manual" was the reason (HTML tags and additional links are stripped)
     */
    public String getReasonText()
    {
        return reasonText;
    }
}
