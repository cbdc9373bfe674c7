/*
 * Sync states. fromValue matches an exact, case-sensitive constant name such as "PENDING" and
 * throws IllegalArgumentException for anything else, null included.
 */
package com.meltetec.chimpadeedoo;

public enum ChimpadeedooStatus {
  SUCCESS,
  PENDING,
  FAILED;

  public static ChimpadeedooStatus fromValue(String value) {
    for (ChimpadeedooStatus status : ChimpadeedooStatus.values()) {
      if (status.toString().equals(value)) {
        return status;
      }
    }
    throw new IllegalArgumentException();
  }
}
