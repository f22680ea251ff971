/*
 * Subclasses Glide's AppGlideModule with no overrides, so every base behavior applies unchanged.
 */
package com.syterex.assistant.application;

public class AppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
