/*
 * Title, description and image URL of a campaign's social card, filled from JSON by the inherited
 * converter and exposed read-only.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

public class SocialCard extends GenericJsonConverter {
    private String title;
    private String description;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
