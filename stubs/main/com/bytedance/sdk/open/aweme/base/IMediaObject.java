// Stand-in for the Douyin open SDK (not served): the media of a share, written into the request to Douyin.
package com.bytedance.sdk.open.aweme.base;

import android.os.Bundle;

public interface IMediaObject {
  void serialize(Bundle bundle);

  boolean checkArgs();
}
