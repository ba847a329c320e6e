/*
 * Enumerates loop modes, each with a label and an integer code, and maps a code back to its
 * constant, with UNDEFINE (-1) as the fallback.
 */
package com.fenledor.library.options;

public enum LoopType {
    UNDEFINE("UNDEFINE", -1),
    INFINITE("Infinite", 1),
    Finite("Finite", 2);

    private String valueStr;
    private Integer value;

    LoopType(String valueStr, Integer value) {
        this.valueStr = valueStr;
        this.value = value;
    }

    /**
     * Null returns UNDEFINE directly; otherwise the constants are tried in declaration order, and
     * an unmatched code such as 5 yields UNDEFINE.
     */
    public static LoopType fromValue(Integer value) {
        if(value == null) {
            return UNDEFINE;
        }
        for (LoopType loopType : LoopType.values()) {
            if(loopType.value == value) {
                return loopType;
            }
        }

        return UNDEFINE;
    }

    public Integer getValue() {
        return value;
    }
}
