package com.meltetec.api;

public class MailChimpApi {
    /**
     * The key of an email struct: the address itself, or one of its two ids.
     */
    public enum EmailFormat {
        EMAIL, EUID, LEID;

        @Override
        public String toString() {
            return name().toLowerCase();
        }
    }
}
