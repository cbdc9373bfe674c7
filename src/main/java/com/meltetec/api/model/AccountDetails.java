/*
 * Account fields filled from JSON by the inherited converter; the plan type is stored as text and
 * turned into a MailingList.PlanType when read.
 */
package com.meltetec.api.model;

import com.meltetec.api.model.list.MailingList;

public class AccountDetails extends GenericJsonConverter {
    private String username;
    private String userId;
    private String planType;

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * valueOf throws IllegalArgumentException for text that names no PlanType constant; null stays
     * null.
     */
    public MailingList.PlanType getPlanType() {
        return planType == null ? null : MailingList.PlanType.valueOf(planType);
    }
}
