package com.meltetec.android.chimpbot2.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of an API problem body. It is also stored as JSON in member_error, so a new instance
 * writes only {"errors":[]} and one with a detail always writes the same text.
 */
public class ErrorResponse implements Serializable {
    @SerializedName("detail")
    private String mDetail;

    /**
     * Never null when the key is absent: callers take its size and iterate it unchecked.
     */
    @SerializedName("errors")
    private List<Error> mErrors = new ArrayList<>();

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        mDetail = detail;
    }

    public List<Error> getErrors() {
        return mErrors;
    }

    /**
     * One rejected field: field is the merge tag, as the form field ids are.
     */
    public static class Error implements Serializable {
        @SerializedName("field")
        private String mField = "";

        @SerializedName("message")
        private String mMessage = "";

        public String getField() {
            return mField;
        }

        public String getMessage() {
            return mMessage;
        }
    }
}
