// Stand-in for the Douyin open SDK (not served): the content of a share.
package com.bytedance.sdk.open.aweme.base;

public class MediaContent {
  public IMediaObject mMediaObject;
}
