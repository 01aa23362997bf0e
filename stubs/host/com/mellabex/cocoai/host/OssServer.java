// Stands for the Aliyun OSS service: a local OSS-compatible HTTP server on 127.0.0.1 (path-style bucket addressing).
package com.mellabex.cocoai.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.misc.Unsafe;

/**
 * Answers the calls the OSS SDK makes for a multipart upload (initiate {@code ?uploads}, upload part
 * {@code ?partNumber&uploadId}, complete, abort) and GET of a stored object with its ETag, {@code Range}
 * (206) and {@code If-Match} (412 unless it names the object's ETag, quotes included). Objects live in memory;
 * requests are not signed-checked.
 */
public final class OssServer {
  private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>([^<]*)</ETag>");

  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
    Thread thread = new Thread(r, "oss-server");
    thread.setDaemon(true);
    return thread;
  });
  private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
  private final Map<String, String> etags = new ConcurrentHashMap<>();
  private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
  /** Bytes per second each request body is read and each object body written at; 0: no limit. */
  public volatile int rate;
  /** Receives one line per request: method, path and query, and the Range and If-Match headers if sent. */
  public volatile Consumer<String> log = line -> { };

  private OssServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  /** Starts a server on 127.0.0.1 at the port (0: a free one). */
  public static OssServer start(int port) throws IOException {
    return new OssServer(port);
  }

  /** The endpoint to hand the SDK, e.g. http://127.0.0.1:9000. */
  public String endpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The stored bytes of bucket/key, or null. */
  public byte[] object(String bucket, String key) {
    return objects.get(bucket + "/" + key);
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
      String range = exchange.getRequestHeaders().getFirst("Range");
      String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
      log.accept(method + " " + exchange.getRequestURI() + (range != null ? " Range: " + range : "")
          + (ifMatch != null ? " If-Match: " + ifMatch : ""));
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      byte[] body = read(exchange.getRequestBody());
      int slash = path.indexOf('/', 1);
      if (slash < 0 || slash == path.length() - 1) {
        error(exchange, 400, "InvalidObjectName", "path-style /bucket/key expected");
        return;
      }
      String bucket = path.substring(1, slash), key = path.substring(slash + 1), name = bucket + "/" + key;
      String uploadId = query.get("uploadId");
      // Any bucket name is accepted, while the service answers NoSuchBucket for a bucket that does
      // not exist.
      if (method.equals("POST") && query.containsKey("uploads")) {
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        uploads.put(id, new ConcurrentHashMap<>());
        xml(exchange, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + escape(key)
            + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
      } else if (uploadId != null && !uploads.containsKey(uploadId)) {
        error(exchange, 404, "NoSuchUpload", "The specified upload does not exist.");
      } else if (method.equals("PUT") && uploadId != null && query.containsKey("partNumber")) {
        // Any part number and size are stored as sent, whereas the service only accepts part
        // numbers 1 to 10000 and requires every part but the last to be at least 100 KB.
        uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), body);
        header(exchange, "ETag", "\"" + hex(md5(body)) + "\"");
        send(exchange, 200, new byte[0]);
      } else if (method.equals("POST") && uploadId != null) {
        Map<Integer, byte[]> parts = uploads.remove(uploadId);
        ByteArrayOutputStream whole = new ByteArrayOutputStream(), digests = new ByteArrayOutputStream();
        Matcher matcher = PART.matcher(new String(body, StandardCharsets.UTF_8));
        int count = 0;
        // Parts are joined in the order the completion body lists them, with no check that the
        // numbers ascend, while the service rejects an out-of-order list with InvalidPartOrder.
        while (matcher.find()) {
          byte[] part = parts.get(Integer.parseInt(matcher.group(1)));
          if (part == null || !matcher.group(2).replace("\"", "").equalsIgnoreCase(hex(md5(part)))) {
            error(exchange, 400, "InvalidPart", "Part " + matcher.group(1) + " was not uploaded with this ETag.");
            return;
          }
          whole.write(part);
          digests.write(md5(part));
          count++;
        }
        String etag = "\"" + hex(md5(digests.toByteArray())) + "-" + count + "\"";
        objects.put(name, whole.toByteArray());
        etags.put(name, etag);
        xml(exchange, "<CompleteMultipartUploadResult><Location>" + endpoint() + "/" + escape(name)
            + "</Location><Bucket>" + bucket + "</Bucket><Key>" + escape(key) + "</Key><ETag>" + etag
            + "</ETag></CompleteMultipartUploadResult>");
      } else if (method.equals("DELETE") && uploadId != null) {
        uploads.remove(uploadId);
        send(exchange, 204, null);
      } else if (method.equals("GET") && query.isEmpty()) {
        get(exchange, name, range, ifMatch);
      } else {
        // A simple PUT, a HEAD or a listing, all of which the service serves, gets 400
        // NotImplemented here.
        error(exchange, 400, "NotImplemented", method + " " + exchange.getRequestURI() + " is not served here.");
      }
    } catch (Exception e) {
      error(exchange, 500, "InternalError", String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  private void get(HttpExchange exchange, String name, String range, String ifMatch) throws IOException {
    byte[] data = objects.get(name);
    String etag = etags.get(name);
    if (data == null) {
      error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
      return;
    }
    if (ifMatch != null && !ifMatch.trim().equals(etag)) {
      error(exchange, 412, "PreconditionFailed", "At least one of the pre-conditions you specified did not hold.");
      return;
    }
    header(exchange, "ETag", etag);
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
    // Only the form bytes=first-[last] is honoured. A suffix range such as bytes=-500 does not
    // match and gets the whole object with 200, while the service returns the last 500 bytes.
    if (bytes == null || !bytes.matches()) {
      send(exchange, 200, data);
      return;
    }
    long first = Long.parseLong(bytes.group(1));
    long last = bytes.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(bytes.group(2)), data.length - 1);
    if (first >= data.length || first > last) {
      exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
      error(exchange, 416, "InvalidRange", "The requested range is not satisfiable");
      return;
    }
    exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
    byte[] slice = new byte[(int) (last - first + 1)];
    System.arraycopy(data, (int) first, slice, 0, slice.length);
    send(exchange, 206, slice);
  }

  private void xml(HttpExchange exchange, String body) throws IOException {
    header(exchange, "Content-Type", "application/xml");
    send(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body).getBytes(StandardCharsets.UTF_8));
  }

  private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
    header(exchange, "Content-Type", "application/xml");
    send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
        + escape(message) + "</Message><RequestId>" + requestId() + "</RequestId></Error>")
        .getBytes(StandardCharsets.UTF_8));
  }

  /** Sends the status and body (null: none), at the rate if one is set; the client may hang up midway. */
  private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    header(exchange, "x-oss-request-id", requestId());
    exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
    if (body == null || body.length == 0) return;
    try (OutputStream out = exchange.getResponseBody()) {
      for (int at = 0; at < body.length; at += 16 * 1024) {
        int n = Math.min(16 * 1024, body.length - at);
        out.write(body, at, n);
        out.flush();
        pace(n);
      }
    } catch (IOException hungUp) {
      // The client cancelled; nothing more to send.
    }
  }

  /**
   * Sets a response header under exactly this name. The SDK looks "Content-Type", "ETag" and "x-oss-request-id" up
   * case-sensitively, as the service spells them, while Headers.set would send "Content-type", "Etag".
   */
  @SuppressWarnings("unchecked")
  private static void header(HttpExchange exchange, String name, String value) {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      Unsafe unsafe = (Unsafe) field.get(null);
      Object map = unsafe.getObject(exchange.getResponseHeaders(),
          unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
      ((Map<String, List<String>>) map).put(name, new ArrayList<>(List.of(value)));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[16 * 1024];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
      pace(n);
    }
    return out.toByteArray();
  }

  private void pace(int bytes) {
    int perSecond = rate;
    if (perSecond <= 0) return;
    try {
      Thread.sleep(bytes * 1000L / perSecond);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> query = new HashMap<>();
    if (raw == null || raw.isEmpty()) return query;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return query;
  }

  private static String requestId() {
    return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static byte[] md5(byte[] data) throws IOException {
    try {
      return MessageDigest.getInstance("MD5").digest(data);
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte b : bytes) text.append(String.format("%02X", b));
    return text.toString();
  }
}
