package com.briralin.mediaplayer.common;

import android.content.Context;

/**
 * The application context the player classes work with, set by whoever builds a player.
 */
public class AppContextHolder {
    public static Context appContext;
}
