// Stand-in for react-native-video's ReactExoplayerView (not served).
package com.brentvatne.exoplayer;

import android.view.SurfaceView;
import android.widget.FrameLayout;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * A FrameLayout showing a Media3 ExoPlayer on a SurfaceView, with only the members this app calls plus
 * a source setter for the host.
 */
public class ReactExoplayerView extends FrameLayout {
  private final ThemedReactContext themedReactContext;
  private final SurfaceView surfaceView;
  private ExoPlayer player;

  public ReactExoplayerView(ThemedReactContext context) {
    super(context);
    themedReactContext = context;
    surfaceView = new SurfaceView(context);
    addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** Host side: loads a file path or URI into the player (created on first use) and prepares it. */
  public void setSourceUri(String uri) {
    if (player == null) {
      player = new ExoPlayer.Builder(themedReactContext).build();
      player.setVideoSurfaceView(surfaceView);
    }
    player.setMediaItem(MediaItem.fromUri(uri));
    player.prepare();
  }

  /** Stops and releases the player; the view stays in place. */
  public void cleanUpResources() {
    if (player != null) {
      player.stop();
      player.clearVideoSurfaceView(surfaceView);
      player.release();
      player = null;
    }
  }
}
