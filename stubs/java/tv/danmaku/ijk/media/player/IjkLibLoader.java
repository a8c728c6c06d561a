/*
 * Stand-in for tv.danmaku.ijk.media.player.IjkLibLoader (ijkplayer), which no reachable registry serves.
 * The app only passes null to IjkMediaPlayer.loadLibrariesOnce; the type is kept for that signature.
 */
package tv.danmaku.ijk.media.player;

public interface IjkLibLoader {
}
