/*
 * Three opt-in choices, each carrying a display message. messageEquals matches an exact message
 * string and returns false for null.
 */
package com.meltetec.chimpadeedoo;

public enum ChimpadeedooOptInType {
  OPT_IN_PLUS_WELCOME("Send Opt-In and Welcome Email"),
  WELCOME_ONLY("Just send Welcome Email"),
  NOTHING("Don't send Opt-In or Welcome Email");

  private String mMessage;

  ChimpadeedooOptInType(String message) {
    mMessage = message;
  }

  public boolean messageEquals(String compareMessage) {
    return compareMessage == null ? false : compareMessage.equals(mMessage);
  }
}
