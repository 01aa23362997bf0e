/*
 * Exercises the zip bridge module on files in a JUnit temporary folder. The first test zips one
 * file and one folder, resolving with each archive's path, then unzips both archives into one
 * output folder and reads the contents back. The second test checks the rejection codes for
 * missing inputs and that a failed zip leaves no archive behind.
 */
package com.mellabex.cocoai.modules.zip;

import com.facebook.react.bridge.Arguments;
import com.mellabex.cocoai.AppHarness;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class RNZipArchiveModuleTest extends AppHarness {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zipsFilesAndFoldersAndUnzipsThem() throws Exception {
    RNZipArchiveModule zip = module("RNZipArchive");
    File dir = tmp.newFolder("dir");
    Files.write(new File(dir, "a.txt").toPath(), "alpha".getBytes());
    File single = tmp.newFile("b.txt");
    Files.write(single.toPath(), "beta".getBytes());

    String files = new File(tmp.getRoot(), "files.zip").getPath();
    // zip resolves with the destination path. The single file is stored at the archive's top
    // level, so it unzips to out/b.txt.
    assertEquals(files, call(p -> zip.zip(files, Arguments.makeNativeArray(Arrays.asList(single.getPath())), p)).value);
    String folder = new File(tmp.getRoot(), "folder.zip").getPath();
    // zipDirectory keeps the folder's own name in the entries, which is why its file comes back as
    // out/dir/a.txt.
    assertEquals(folder, call(p -> zip.zipDirectory(folder, dir.getPath(), p)).value);

    String out = new File(tmp.getRoot(), "out").getPath();
    call(p -> zip.unzip(files, out, p));
    // Both archives go into the same folder; their entry names differ, so neither extraction
    // overwrites the other.
    call(p -> zip.unzip(folder, out, p));
    assertEquals("beta", new String(Files.readAllBytes(new File(out, "b.txt").toPath())));
    assertEquals("alpha", new String(Files.readAllBytes(new File(out, "dir/a.txt").toPath())));
  }

  @Test
  public void missingInputsReject() {
    RNZipArchiveModule zip = module("RNZipArchive");
    String dest = new File(tmp.getRoot(), "x.zip").getPath();
    String missing = new File(tmp.getRoot(), "missing").getPath();
    assertEquals("FILE_NOT_FOUND", call(p -> zip.zip(dest, Arguments.makeNativeArray(Arrays.asList(missing)), p)).code);
    assertEquals("FOLDER_NOT_FOUND", call(p -> zip.zipDirectory(dest, missing, p)).code);
    // Neither failed call leaves a partial archive at the destination.
    assertFalse(new File(dest).exists());
    // A missing archive is reported as UNZIP_ERROR, not FILE_NOT_FOUND as for zip's inputs.
    assertEquals("UNZIP_ERROR", call(p -> zip.unzip(missing, tmp.getRoot().getPath(), p)).code);
  }
}
