package com.meltetec.api.model.list;

import android.util.Log;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberSearchResults extends GenericJsonConverter
{
    private List<MemberInfo> exactMatches = new ArrayList<>();
    private List<MemberInfo> partialMatches = new ArrayList<>();

    @Override
    public void loadFromJson(JSONObject json) throws JSONException
    {
        // Each section has its own try, so a missing "exact_matches" is logged and "full_search"
        // is still read. A failed section keeps its list empty, never null.
        try
        {
            JSONObject result = json.getJSONObject("exact_matches");
            exactMatches = extractObjectsFromArray(MemberInfo.class, result.getJSONArray("members"));
        }
        catch (JSONException e)
        {
            Log.e("MailChimpApi", e.toString());
        }

        try
        {
            // The members under "full_search" are what getPartialMatches returns.
            JSONObject result = json.getJSONObject("full_search");
            partialMatches = extractObjectsFromArray(MemberInfo.class, result.getJSONArray("members"));
        }
        catch (JSONException e)
        {
            Log.e("MailChimpApi", e.toString());
        }
    }

    /**
     * @return a list of the mailchimp members who exactly matched the provided query parameter
     */
    public List<MemberInfo> getExactMatches()
    {
        return exactMatches;
    }

    /**
     * @return a list of the mailchimp members who partially matched the provided query parameter
     */
    public List<MemberInfo> getPartialMatches()
    {
        return partialMatches;
    }
}
