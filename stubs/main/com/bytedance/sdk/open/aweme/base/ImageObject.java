// Stand-in for the Douyin open SDK (not served): images to share, as paths or content URIs.
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

import java.util.ArrayList;

public class ImageObject implements IMediaObject {
  public static final String KEY_IMAGE_PATHS = "douyin.image_paths";

  public ArrayList<String> mImagePaths;

  @Override
  public void serialize(Bundle bundle) {
    bundle.putStringArrayList(KEY_IMAGE_PATHS, mImagePaths);
  }

  @Override
  public boolean checkArgs() {
    return mImagePaths != null && !mImagePaths.isEmpty();
  }
}
