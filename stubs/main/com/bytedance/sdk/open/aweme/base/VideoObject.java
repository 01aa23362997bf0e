// Stand-in for the Douyin open SDK (not served): videos to share, as paths or content URIs.
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class VideoObject implements IMediaObject {
  public static final String KEY_VIDEO_PATHS = "douyin.video_paths";

  public ArrayList<String> mVideoPaths;

  @Override
  public void serialize(Bundle bundle) {
    bundle.putStringArrayList(KEY_VIDEO_PATHS, mVideoPaths);
  }

  @Override
  public boolean checkArgs() {
    return mVideoPaths != null && !mVideoPaths.isEmpty();
  }
}
