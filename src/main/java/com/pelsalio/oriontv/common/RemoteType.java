/*
 * Maps each supported remote kind to a lowercase string and back. getValue returns the string, and
 * get looks it up in a map that is filled once when the enum class loads.
 */
package com.pelsalio.oriontv.common;

import java.util.HashMap;
import java.util.Map;

public enum RemoteType {
    SAMSUNG("samsung"), ROKU("roku") , PHILIPS("philips") , PANASONIC("panasonic"), TCL("tcl"),
    SONY("sony"), SKY("sky"), VESTEL("vestel"), TOSHIBA("toshiba"), HAIER("haier"), HISENSE("hisense"),
    VIZIO("vizio"), SHARP("sharp"), LG("lg"), IR("ir"), DEFAULT("default") ;

    private final String value;

    public String getValue() {
        return value;
    }

    RemoteType(String value) {
        this.value = value;
    }

    private static final Map<String, RemoteType> lookup = new HashMap<>();

    static {
        for (RemoteType type : RemoteType.values())
            lookup.put(type.getValue(), type);
    }

    /**
     * Matching is exact and case-sensitive: "Samsung" or any unknown string returns null.
     */
    public static RemoteType get(String value) {
        return lookup.get(value);
    }
}
