/*
 * Holds constant flag values; disabledFlagAlias refers to the same Boolean as disabledFlag.
 */
package com.telmero.telmero;

public final class BuildFlags {
    public static final Boolean disabledFlag = Boolean.FALSE;
    public static final Long buildTimestamp = 1716564644807L;
    public static final Boolean disabledFlagAlias = BuildFlags.disabledFlag;
}
