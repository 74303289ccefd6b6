/*
 * Takes the theme from the configuration once, at construction, and turns its colour strings into
 * colour ints on each call.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/** The theme of the configuration: dark or light, and its colours. */
public class ThemeManager {

    private final MetadataTheme theme;

    public ThemeManager(ApplicationContext app) {
        theme = app.metadata.MetadataTheme;
    }

    public MetadataTheme getTheme() { return theme; }

    public boolean isDarkTheme() { return theme.IsDark; }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
     * configured colour fails at the call.
     */
    public int getAccentColor() { return Color.parseColor(theme.AccentColor); }

    public int getBadgeBackgroundColor() { return Color.parseColor(theme.BadgeBgColor); }

    public int getBadgeTextColor() { return Color.parseColor(theme.BadgeTextColor); }

    /** Gives a snackbar the theme's bar colour and its action the accent colour. */
    public void styleSnackbar(Snackbar snackbar) {
        snackbar.getView().setBackgroundColor(Color.parseColor(theme.ActionBarBgColor));
        snackbar.setActionTextColor(getAccentColor());
    }
}
