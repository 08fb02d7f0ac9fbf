/*
 * Lists the call-divert conditions, each paired with a display text that is also how the type is
 * stored and parsed back.
 */
package com.evrinix.biz.silkup.model;

public enum CallDivertType {
    BUSY("Busy"),
    UNANSWERED("Unanswered"),
    UNREACHABLE("Unreachable"),
    ALWAYS("Always");

    private final String name;

    private CallDivertType(String text) {
        this.name = text;
    }

    public boolean equalsName(String otherName) {
        // (otherName == null) check is not needed because name.equals(null) returns false
        return (otherName == null) ? false : name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }
    /**
     * Matches text against each display text ignoring case, so "busy" gives BUSY; null or
     * unmatched text gives null.
     */
    public static CallDivertType fromString(String text) {
        if (text != null) {
            for (CallDivertType type : CallDivertType.values()) {
                if (text.equalsIgnoreCase(type.name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
