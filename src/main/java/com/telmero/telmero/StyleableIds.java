/*
 * Holds fixed arrays of attribute ids that are passed to styled-attribute reads. Each value those
 * reads return is looked up by its position in the array it came from.
 */
package com.telmero.telmero;

/**
 * Arrays of attribute ids used to read styled attributes.
 */
public final class StyleableIds {
    /**
     * The entries in each array appear in ascending numeric order. Keep that order when adding or
     * removing an id, and update any code that reads values by index.
     */
    public static final int[] attrsPair = {
        2130903041,
        2130903042
    };
    public static final int[] attrsTriple = {
        16843173,
        16843551,
        2130903040
    };
    public static final int[] attrsPairC = {
        2130903056,
        2130903063
    };
    public static final int[] attrsSeven = {
        16842931,
        2130903057,
        2130903058,
        2130903059,
        2130903060,
        2130903061,
        2130903062
    };
    public static final int[] attrsSix = {
        2130903046,
        2130903047,
        2130903048,
        2130903049,
        2130903050,
        2130903051
    };
    public static final int[] attrsTen = {
        16844082,
        16844083,
        16844095,
        16844143,
        16844144,
        2130903045,
        2130903052,
        2130903053,
        2130903054,
        2130903064
    };
    public static final int[] attrsTwelve = {
        16843165,
        16843166,
        16843169,
        16843170,
        16843171,
        16843172,
        16843265,
        16843275,
        16844048,
        16844049,
        16844050,
        16844051
    };
    public static final int[] attrsPairH = {
        16843173,
        16844052
    };
    /**
     * Each single-entry array yields exactly one value, at index 0.
     */
    public static final int[] attrsImageViewEx = {
        2130903044
    };
    public static final int[] attrsSingleJ = {
        16843062
    };
    public static final int[] attrsSingleK = {
        2130903055
    };
 }
