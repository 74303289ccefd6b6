/*
 * ThemeManager parses each colour with Color.parseColor every time a getter is called.
 */
package com.appyet.metadata;

/** Theme colours as "#RRGGBB" strings. */
public class MetadataTheme {
    public String ActionBarBgColor;
    public String AccentColor;
    public String BadgeBgColor;
    public String BadgeTextColor;
    public boolean IsDark;
}
