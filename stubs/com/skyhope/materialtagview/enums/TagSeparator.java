// Stand-in for materialtagview's TagSeparator: the character that ends a typed tag.
package com.skyhope.materialtagview.enums;

public enum TagSeparator {
    COMMA_SEPARATOR(",");

    private final String value;

    TagSeparator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
