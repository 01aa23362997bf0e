// Host stand-in for the device kernel's rename(2), which Robolectric's libcore.io.Linux leaves as a no-op.
package com.mellabex.cocoai.host;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;

/** Os.rename (through libcore's Linux) moves the file with java.nio, replacing the target as rename(2) does. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowRenamingLinux extends ShadowLinux {
  @Implementation
  protected void rename(String oldPath, String newPath) throws ErrnoException {
    try {
      Files.move(new File(oldPath).toPath(), new File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new ErrnoException("rename", e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO);
    }
  }
}
