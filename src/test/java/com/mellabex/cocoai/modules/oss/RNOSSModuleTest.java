/*
 * Runs RNOSSModule's multipart upload and resumable download against an OssServer that is started
 * before each test and stopped after it. Each test builds the module's option maps with upload()
 * and download(), records every request line the server logs, and reads progress events from the
 * calls the harness captured on their way to JS. Setting the server's rate field keeps a transfer
 * running long enough to cancel it by request id. A cancelled download leaves a .oss.ckpt file
 * beside its target, and a later call resumes from it with a Range request unless the object has
 * changed in the meantime. stored() uploads the object that the download tests fetch.
 */
package com.mellabex.cocoai.modules.oss;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.mellabex.cocoai.AppHarness;
import com.mellabex.cocoai.host.OssServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RNOSSModuleTest extends AppHarness {
  private static final int MIB = 1024 * 1024;

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private OssServer server;
  /**
   * The server logs from its own threads, so a copy-on-write list lets tests read the log while
   * requests are still arriving.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private RNOSSModule oss;

  @Before
  public void startServer() throws Exception {
    // Each test gets a fresh server, and its log hook feeds every request line into requests.
    server = OssServer.start(0);
    server.log = requests::add;
    oss = module("RNOSSModule");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  @Test
  public void multipartUploadSendsTheFileInPartsWithProgress() throws Exception {
    byte[] data = bytes(2 * MIB, 1);
    String path = file("a.bin", data);
    // 2 MiB in 256 KiB parts makes 8 parts, so the multipart ETag checked below must end in -8".
    Result result = call(p -> oss.multipartUpload(upload("a.bin", path, 256 * 1024), p));

    assertEquals(server.endpoint() + "/cocoai/videos/a.bin", result.get("location"));
    assertEquals("up", result.get("requestId"));
    assertTrue(result.<String>get("eTag").endsWith("-8\""));
    assertArrayEquals(data, server.object("cocoai", "videos/a.bin"));
    List<Map<String, Object>> progress = events("RNOSSModule.multipartUploadProgress");
    assertTrue(progress.size() > 1);
    Map<String, Object> last = progress.get(progress.size() - 1);
    // Progress sizes arrive as doubles, and the last event covers the whole file.
    assertEquals((double) data.length, last.get("currentSize"));
    assertEquals(1.0, last.get("progress"));
  }

  @Test
  public void cancelMultipartUploadAbortsItOnTheServer() throws Exception {
    // Slowing the server keeps the upload running after its first part request, so the cancel
    // arrives mid-transfer.
    server.rate = 512 * 1024;
    Result result = new Result();
    // The upload is started without call() so that the test can cancel it before it settles;
    // cancelMultipartUpload names it by "up", the request id set in upload().
    oss.multipartUpload(upload("c.bin", file("c.bin", bytes(2 * MIB, 2)), 256 * 1024), result);
    waitFor(() -> requests.stream().anyMatch(r -> r.contains("partNumber=")));
    oss.cancelMultipartUpload("up");
    waitFor(() -> result.settled);

    assertEquals("MULTIPART_UPLOAD_FAILED", result.code);
    assertTrue(result.message, result.message.contains("cancel"));
    // The DELETE carrying the uploadId aborts the multipart upload, and no object may be left
    // under the key afterwards.
    assertTrue(requests.toString(),
        requests.stream().anyMatch(r -> r.startsWith("DELETE /cocoai/videos/c.bin?uploadId=")));
    assertNull(server.object("cocoai", "videos/c.bin"));
  }

  @Test
  public void multipartUploadRejectsSmallPartsAndMissingFiles() throws Exception {
    String path = file("s.bin", bytes(1024, 3));
    // 100 KiB is the smallest part size accepted: one byte less fails the part size check, while
    // exactly 100 KiB passes it and fails on the missing file instead.
    assertEquals("INVALID_PART_SIZE", call(p -> oss.multipartUpload(upload("s.bin", path, 100 * 1024 - 1), p)).code);
    String missing = new File(tmp.getRoot(), "missing.bin").getPath();
    assertEquals("INVALID_OPTIONS", call(p -> oss.multipartUpload(upload("s.bin", missing, 100 * 1024), p)).code);
    // Neither rejection sends anything to the server.
    assertTrue(requests.isEmpty());
  }

  @Test
  public void resumableDownloadByUrlFetchesTheObject() throws Exception {
    byte[] data = stored(2 * MIB);
    // The down folder does not exist yet, so the download has to create it.
    File dest = new File(tmp.getRoot(), "down/a.bin");
    Result result = call(p -> oss.resumableDownloadByUrl(download(dest), p));

    assertEquals((double) data.length, (double) result.get("totalSize"), 0);
    assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    // The checkpoint is removed once the download completes.
    assertFalse(checkpoint(dest).exists());
    List<Map<String, Object>> progress = events("RNOSSModule.resumableDownloadProgress");
    assertTrue(progress.size() > 1);
    assertEquals(1.0, progress.get(progress.size() - 1).get("progress"));
  }

  @Test
  public void cancelledDownloadResumesFromItsCheckpointWithARange() throws Exception {
    byte[] data = stored(2 * MIB);
    File dest = new File(tmp.getRoot(), "down/a.bin");
    cancelMidway(dest);
    server.rate = 0;
    requests.clear();
    Result result = call(p -> oss.resumableDownloadByUrl(download(dest), p));

    // A null code means the call resolved.
    assertEquals(null, result.code);
    assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
    assertFalse(checkpoint(dest).exists());
    // The resume's first request asks for the bytes from a nonzero offset onward and carries an
    // If-Match condition.
    assertTrue(requests.toString(),
        requests.get(0).matches("GET /cocoai/videos/a.bin Range: bytes=[1-9]\\d*- If-Match: .+"));
  }

  @Test
  public void changedObjectAnswers412AndTheResumeStateIsDropped() throws Exception {
    stored(2 * MIB);
    File dest = new File(tmp.getRoot(), "down/a.bin");
    cancelMidway(dest);
    server.rate = 0;
    String changed = file("b.bin", bytes(MIB, 9));
    // Uploading 1 MiB of other data under the same key replaces the object that the checkpoint was
    // made for.
    call(p -> oss.multipartUpload(upload("a.bin", changed, 256 * 1024), p));
    Result result = call(p -> oss.resumableDownloadByUrl(download(dest), p));

    assertEquals("RESUMABLE_DOWNLOAD_FAILED", result.code);
    // The If-Match check fails with 412, and the module deletes both the partial file and the
    // checkpoint.
    assertTrue(result.message, result.message.contains("precondition failed"));
    assertFalse(dest.exists());
    assertFalse(checkpoint(dest).exists());
  }

  /** Starts a slow download, cancels it once a checkpoint was written and checks what is left for a resume. */
  private void cancelMidway(File dest) throws Exception {
    // Throttling the server keeps the download running while the test waits for the checkpoint to
    // appear.
    server.rate = MIB;
    Result result = new Result();
    oss.resumableDownloadByUrl(download(dest), result);
    waitFor(() -> checkpoint(dest).exists());
    oss.cancelResumableDownload("down");
    waitFor(() -> result.settled);
    assertEquals("RESUMABLE_DOWNLOAD_CANCELLED", result.code);
    // Unlike a completed download, a cancel keeps the checkpoint and the bytes already written.
    assertTrue(checkpoint(dest).exists());
    assertTrue(dest.length() > 0);
  }

  /**
   * The object goes under videos/a.bin, the key that download() fetches; clearing the request log
   * and the captured JS calls leaves only what the test itself causes.
   */
  private byte[] stored(int size) throws Exception {
    byte[] data = bytes(size, 4);
    String path = file("stored.bin", data);
    call(p -> oss.multipartUpload(upload("a.bin", path, 512 * 1024), p));
    requests.clear();
    jsCalls.clear();
    return data;
  }

  private ReadableMap upload(String key, String path, int partSize) {
    Map<String, Object> params = new HashMap<>();
    params.put("endpoint", server.endpoint());
    params.put("bucketName", "cocoai");
    params.put("objectKey", "videos/" + key);
    params.put("filePath", path);
    params.put("accessKeyId", "id");
    params.put("accessKeySecret", "secret");
    params.put("securityToken", "token");
    params.put("partSize", (double) partSize);
    params.put("requestId", "up");
    return Arguments.makeNativeMap(params);
  }

  private ReadableMap download(File dest) {
    Map<String, Object> params = new HashMap<>();
    params.put("url", server.endpoint() + "/cocoai/videos/a.bin");
    params.put("filePath", dest.getPath());
    params.put("requestId", "down");
    return Arguments.makeNativeMap(params);
  }

  private static File checkpoint(File dest) {
    // The checkpoint sits beside the target as <name>.oss.ckpt.
    return new File(dest.getParentFile(), dest.getName() + ".oss.ckpt");
  }

  private String file(String name, byte[] data) throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), data);
    return file.getPath();
  }

  private static byte[] bytes(int size, long seed) {
    byte[] data = new byte[size];
    // A seeded Random gives the same bytes on every run, and the different seeds give different
    // contents for the changed-object test.
    new Random(seed).nextBytes(data);
    return data;
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> events(String name) {
    // Each captured JS call holds its arguments at index 2, with the event name first and the
    // payload second, converted here to plain Java.
    return jsCalls.stream().filter(c -> name.equals(((Object[]) c[2])[0]))
        .map(c -> (Map<String, Object>) Arguments.toJava(((Object[]) c[2])[1])).collect(Collectors.toList());
  }

  private static void waitFor(BooleanSupplier condition) {
    // The loop polls every 5 ms for up to 30 s, then asserts once more so that a timeout fails the
    // test.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) idle(5);
    assertTrue("waited 30 s", condition.getAsBoolean());
  }
}
