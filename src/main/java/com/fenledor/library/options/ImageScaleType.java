/*
 * Enumerates image scale modes, each paired with a label and an integer code, and maps a code back
 * to its constant, falling back to UNDEFINE (-1).
 */
package com.fenledor.library.options;

public enum ImageScaleType {
    UNDEFINE("UNDEFINE", -1),
    FIT("Fit", 1),
    FILL("Fill", 2),
    ZOOM("Zoom", 3);

    private String valueStr;
    private Integer value;

    ImageScaleType(String valueStr, Integer value) {
        this.valueStr = valueStr;
        this.value = value;
    }

    /**
     * Null returns UNDEFINE at once; otherwise the constants are checked in declaration order, and
     * a code such as 7 that matches none also gives UNDEFINE.
     */
    public static ImageScaleType fromValue(Integer value) {
        if(value == null) {
            return UNDEFINE;
        }
        for (ImageScaleType imageScaleType : ImageScaleType.values()) {
            if(imageScaleType.value == value) {
                return imageScaleType;
            }
        }

        return UNDEFINE;
    }

    public Integer getValue() {
        return value;
    }
}
