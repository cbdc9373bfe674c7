package com.meltetec.api.model.list;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentOperationResult extends GenericJsonConverter
{
    public static class SegmentOperationError extends GenericJsonConverter
    {
        JSONObject email;
        int code;
        String error;

        @Override
        public void loadFromJson(JSONObject result) throws JSONException
        {
            // "email" is kept out of the generic fill and stored as the raw JSON object.
            // optJSONObject gives null if it is missing or is not an object.
            populateObjectFromJson(this, result, true, "email");

            email = result.optJSONObject("email");
        }

        /**
         * @return The email address that caused the error
         */
        public JSONObject getEmail()
        {
            return email;
        }

        /**
         * @return Error code for the message
         */
        public int getCode()
        {
            return code;
        }

        /**
         * @return Error message for why the batch operation failed
         */
        public String getError()
        {
            return error;
        }
    }

    private int successCount;
    private List<SegmentOperationError> errors;

    @Override
    public void loadFromJson(JSONObject result) throws JSONException
    {
        populateObjectFromJson(this, result, true, "errors");

        // isNull is true both for a missing key and for JSON null, so errors stays null, not
        // empty, when the response carries no error list.
        if (!result.isNull("errors"))
        {
            errors = extractObjectsFromArray(SegmentOperationError.class, result.getJSONArray("errors"));
        }
    }

    /**
     * @return the number of members who were successfully added to the segment
     */
    public int getSuccessCount()
    {
        return successCount;
    }

    /**
     * @return the errors of the operation
     */
    public List<SegmentOperationError> getErrors()
    {
        return errors;
    }
}
