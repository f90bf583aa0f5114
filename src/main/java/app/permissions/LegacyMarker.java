/*
 * Declares an empty deprecated class with no members.
 */
package app.permissions;

@Deprecated
public class LegacyMarker {
}
