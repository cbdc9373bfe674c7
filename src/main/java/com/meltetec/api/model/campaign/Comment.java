/*
 * Holds one comment's text, author details, timestamps, reply count and completion flag. It has no
 * loadFromJson of its own, so all fields come from the inherited generic loader. The nested
 * ChatterType enum lists event kinds, but no field of this class holds one.
 */
package com.meltetec.api.model.campaign;

import com.meltetec.api.model.GenericJsonConverter;

import java.util.Date;

public class Comment extends GenericJsonConverter {
    private int id;
    private String message;
    private String createdBy;

    private String createdByEmail;
    private String createdByAvatar;
    private String createdByName;
    private Date updatedAt;
    private String source;
    private Date createdAt;
    private int numReplies;
    /**
     * Returned by isComplete, whose name drops the "is" prefix of the field.
     */
    private boolean isComplete;
    
    public static enum ChatterType {
        SUBSCRIBE, UNSUBSCRIBE, PROFILE_UPDATE, LIST_IMPORT, FACEBOOK_LIKES,
        FACEBOOK_COMMENTS, FORWARD_TO_FRIEND, INBOX_INSPECTION
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getCreatedByEmail() {
        return createdByEmail;
    }

    public String getCreatedByAvatar() {
        return createdByAvatar;
    }

    public String getCreatedByName() {
        return createdByName;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public String getSource() {
        return source;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public int getNumReplies() {
        return numReplies;
    }

    public boolean isComplete() {
        return isComplete;
    }
}
