/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, which SDK 35 does not have. Robolectric
 * 4.18.1's wallpaper shadow names it, so without it WallpaperManager cannot load in the host. It is
 * empty: nothing on SDK 35 uses it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
