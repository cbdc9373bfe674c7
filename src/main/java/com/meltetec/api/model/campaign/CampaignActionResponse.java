/*
 * Result of a campaign action from JSON, holding only whether it completed.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

public class CampaignActionResponse extends GenericJsonConverter {
    private boolean complete;

    public boolean isComplete() {
        return complete;
    }
}
