/*
 * Uploads local files to an object storage bucket with the OSS SDK's multipart upload, and
 * downloads a URL into a local file that can resume after an interruption. Both operations are
 * exposed to React Native as promise-based methods and report progress through device events.
 * Upload tasks, open HTTP connections and cancellation flags are kept in concurrent maps keyed by
 * the caller's requestId, so the cancel methods can find work started by an earlier call. Uploads
 * run on the SDK's own async task. Downloads run on a cached thread pool and save a small JSON
 * checkpoint beside the destination file so that a later call can continue with an HTTP Range
 * request.
 */
package com.mellabex.cocoai.modules.oss;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult;
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RNOSSModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "RNOSSModule";

    /**
     * Part sizes are in bytes: the default is 262144 (256 KiB), and any requested size below
     * 102400 (100 KiB) is rejected before a client is built.
     */
    private static final long DEFAULT_PART_SIZE = 256 * 1024L;
    private static final long MIN_PART_SIZE = 100 * 1024L;
    /**
     * The checkpoint is rewritten once at least 512 KiB has been written since the last rewrite,
     * so a crash loses at most about that much progress; with full 32 KiB reads this is every 16
     * reads.
     */
    private static final long CHECKPOINT_FLUSH_BYTES = 512 * 1024L;
    /**
     * Used both as the read buffer size and as the minimum byte gap between download progress
     * events.
     */
    private static final int URL_DOWNLOAD_BUFFER_SIZE = 32 * 1024;
    /**
     * The checkpoint name is the destination's name plus this suffix, e.g. "video.mp4" becomes
     * "video.mp4.oss.ckpt" in the same directory.
     */
    private static final String CHECKPOINT_SUFFIX = ".oss.ckpt";

    private static final String MULTIPART_UPLOAD_PROGRESS_EVENT = "RNOSSModule.multipartUploadProgress";
    private static final String RESUMABLE_DOWNLOAD_PROGRESS_EVENT = "RNOSSModule.resumableDownloadProgress";

    private final ReactApplicationContext reactContext;
    /**
     * A cached pool gives each download its own thread, so several downloads can run at once
     * without blocking the bridge thread.
     */
    private final ExecutorService urlDownloadExecutor = Executors.newCachedThreadPool();
    /**
     * Lets cancelResumableDownload disconnect a connection that another thread is blocked reading
     * from.
     */
    private final Map<String, HttpURLConnection> activeConnections = new ConcurrentHashMap<>();
    /**
     * Entries exist only for uploads that were given a non-empty requestId; both completion
     * callbacks remove them.
     */
    private final Map<String, OSSAsyncTask<CompleteMultipartUploadResult>> activeMultipartUploads =
            new ConcurrentHashMap<>();
    /**
     * Cancellation flags read by the download thread; a thread-safe set because the cancel call
     * and the download run on different threads.
     */
    private final Set<String> cancelledRequests =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public RNOSSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void multipartUpload(ReadableMap params, final Promise promise) {
        try {
            final String endpoint = getRequiredString(params, "endpoint");
            final String bucketName = getRequiredString(params, "bucketName");
            final String objectKey = getRequiredString(params, "objectKey");
            final String filePath = getRequiredString(params, "filePath");

            final String accessKeyId = getRequiredString(params, "accessKeyId");
            final String accessKeySecret = getRequiredString(params, "accessKeySecret");
            final String requestId = getOptionalString(params, "requestId");
            // An absent requestId becomes "", so event and result payloads always carry a string,
            // but such an upload is never registered and cannot be cancelled.
            final String safeRequestId = requestId == null ? "" : requestId;
            final String securityToken = getRequiredString(params, "securityToken");
            final String region = getOptionalString(params, "region");

            // Fractional numbers from JavaScript are truncated by getLong, e.g. 262144.7 becomes
            // 262144.
            final long partSize = getLong(params, "partSize", DEFAULT_PART_SIZE);
            final boolean enableCrc64 = getBoolean(params, "enableCrc64", false);

            if (partSize < MIN_PART_SIZE) {
                promise.reject("INVALID_PART_SIZE", "partSize must be at least " + MIN_PART_SIZE + " bytes");
                return;
            }

            MultipartUploadRequest uploadRequest = createMultipartRequest(bucketName, objectKey, filePath);
            uploadRequest.setPartSize((int) partSize);

            // The progress fraction is currentSize/totalSize, e.g. 524288 of 1048576 gives 0.5; an
            // unknown total of 0 reports 0.0 instead of dividing by zero.
            uploadRequest.setProgressCallback(new OSSProgressCallback<MultipartUploadRequest>() {
                @Override
                public void onProgress(MultipartUploadRequest request, long currentSize, long totalSize) {
                    WritableMap payload = Arguments.createMap();
                    payload.putString("requestId", safeRequestId);
                    payload.putString("bucketName", bucketName);
                    payload.putString("objectKey", objectKey);
                    payload.putDouble("currentSize", currentSize);
                    payload.putDouble("totalSize", totalSize);
                    payload.putDouble("progress", totalSize > 0 ? (double) currentSize / totalSize : 0.0d);
                    sendEvent(MULTIPART_UPLOAD_PROGRESS_EVENT, payload);
                }
            });

            // A new client with the given temporary credentials is built for every call; nothing
            // is cached between uploads.
            OSS ossClient = createClient(endpoint, accessKeyId, accessKeySecret, securityToken, region,
                    enableCrc64);

            OSSAsyncTask<CompleteMultipartUploadResult> task = ossClient.asyncMultipartUpload(uploadRequest,
                    new OSSCompletedCallback<MultipartUploadRequest, CompleteMultipartUploadResult>() {
                        @Override
                        public void onSuccess(MultipartUploadRequest request,
                                CompleteMultipartUploadResult result) {
                            // The entry is dropped before resolving so the same requestId can be
                            // reused and a late cancel finds nothing to cancel.
                            if (!TextUtils.isEmpty(safeRequestId)) {
                                activeMultipartUploads.remove(safeRequestId);
                            }

                            WritableMap response = Arguments.createMap();
                            response.putString("requestId", safeRequestId);
                            response.putString("bucketName", bucketName);
                            response.putString("objectKey", objectKey);
                            response.putString("filePath", filePath);
                            response.putDouble("partSize", partSize);

                            // Result fields are read through reflection; a getter that the result
                            // class lacks, or that throws or returns null or empty, leaves the key
                            // out of the response.
                            putStringIfPresent(response, "location", invokeStringGetter(result, "getLocation"));
                            putStringIfPresent(response, "eTag", invokeStringGetter(result, "getETag"));
                            putStringIfPresent(response, "serverCallbackReturnBody",
                                    invokeStringGetter(result, "getServerCallbackReturnBody"));
                            putStringIfPresent(response, "ossRequestId",
                                    invokeStringGetter(result, "getRequestId"));
                            promise.resolve(response);
                        }

                        @Override
                        public void onFailure(MultipartUploadRequest request, ClientException clientException,
                                ServiceException serviceException) {
                            if (!TextUtils.isEmpty(safeRequestId)) {
                                activeMultipartUploads.remove(safeRequestId);
                            }

                            // A client-side error takes precedence over a service error; the
                            // generic message is used only when the SDK passes neither.
                            if (clientException != null) {
                                promise.reject("MULTIPART_UPLOAD_FAILED", clientException.getMessage(),
                                        clientException);
                                return;
                            }
                            if (serviceException != null) {
                                promise.reject("MULTIPART_UPLOAD_FAILED",
                                        buildServiceErrorMessage(serviceException), serviceException);
                                return;
                            }
                            promise.reject("MULTIPART_UPLOAD_FAILED", "Multipart upload failed");
                        }
                    });

            if (!TextUtils.isEmpty(safeRequestId)) {
                activeMultipartUploads.put(safeRequestId, task);
            }
        } catch (IllegalArgumentException e) {
            promise.reject("INVALID_OPTIONS", e.getMessage(), e);
        } catch (Exception e) {
            promise.reject("MULTIPART_UPLOAD_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void cancelMultipartUpload(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        OSSAsyncTask<CompleteMultipartUploadResult> task = activeMultipartUploads.remove(requestId);
        if (task != null) {
            task.cancel();
        }
    }

    @ReactMethod
    public void resumableDownloadByUrl(ReadableMap params, final Promise promise) {
        try {
            final String url = getRequiredString(params, "url");
            final String filePath = getRequiredString(params, "filePath");
            final String requestId = getRequiredString(params, "requestId");

            final File destFile = new File(filePath);
            File parentDir = destFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    promise.reject("INVALID_FILE_PATH", "failed to create parent directory for filePath");
                    return;
                }
            }

            // The checkpoint lives next to the destination; the app cache directory is used only
            // when filePath has no parent component.
            File checkpointDir = parentDir != null ? parentDir : reactContext.getCacheDir();
            if (!checkpointDir.exists() && !checkpointDir.mkdirs()) {
                promise.reject("INVALID_CHECKPOINT_DIR", "failed to create checkpoint directory");
                return;
            }

            final File checkpointFile = new File(checkpointDir, destFile.getName() + CHECKPOINT_SUFFIX);

            // Clears a flag left by an earlier cancel with the same requestId, which would
            // otherwise stop this new download at its first check.
            cancelledRequests.remove(requestId);

            urlDownloadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    runUrlDownload(url, destFile, checkpointFile, requestId, promise);
                }
            });
        } catch (IllegalArgumentException e) {
            promise.reject("INVALID_OPTIONS", e.getMessage(), e);
        } catch (Exception e) {
            promise.reject("RESUMABLE_DOWNLOAD_FAILED", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void cancelResumableDownload(String requestId) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        cancelledRequests.add(requestId);
        HttpURLConnection connection = activeConnections.remove(requestId);
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads any checkpoint, prepares the destination file, sends a GET (ranged when resuming),
     * writes the body at the resume offset while saving checkpoints and emitting progress, then
     * syncs the file, deletes the checkpoint and resolves. Every exit path settles the promise
     * exactly once and the finally block releases the connection and streams.
     */
    private void runUrlDownload(String url, File destFile, File checkpointFile, String requestId, Promise promise) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;

        long downloaded = 0;
        long totalSize = 0;
        long sinceFlush = 0;
        long lastReportedSize = 0;
        String etag = null;

        try {
            JSONObject checkpoint = null;
            // Resuming needs both the checkpoint and the partial file; if either is missing the
            // download starts from zero.
            if (checkpointFile.exists() && destFile.exists()) {
                checkpoint = readCheckpoint(checkpointFile);
                if (checkpoint != null) {
                    downloaded = checkpoint.optLong("downloadedSize", 0);
                    totalSize = checkpoint.optLong("totalSize", 0);
                    etag = checkpoint.optString("etag", "");
                    // A checkpoint with no ETag or with no progress is treated as absent, because
                    // without an ETag the partial bytes cannot be tied to the same remote object.
                    if (TextUtils.isEmpty(etag) || downloaded <= 0) {
                        downloaded = 0;
                        totalSize = 0;
                        etag = null;
                    } else {
                        // Never resume past what is actually on disk
                        downloaded = Math.min(downloaded, destFile.length());
                    }
                }
            }

            // Fresh start: any old file and checkpoint are removed and an empty destination is
            // created, so stale bytes are never mixed with the new body.
            if (downloaded <= 0) {
                if (destFile.exists() && !destFile.delete()) {
                    promise.reject("RESUMABLE_DOWNLOAD_FAILED", "failed to delete old file");
                    return;
                }
                if (checkpointFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    checkpointFile.delete();
                }
                if (!destFile.createNewFile()) {
                    promise.reject("RESUMABLE_DOWNLOAD_FAILED", "failed to create destination file");
                    return;
                }
            }

            // A cancel that arrived while the file was being prepared is honoured before any
            // network traffic.
            if (cancelledRequests.contains(requestId)) {
                promise.reject("RESUMABLE_DOWNLOAD_CANCELLED", "Download cancelled");
                return;
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Registered before getResponseCode so that a cancel can also interrupt connecting and
            // waiting for headers.
            activeConnections.put(requestId, connection);

            if (downloaded > 0) {
                // Asks only for the missing tail, e.g. with 900000 bytes on disk the header is
                // "bytes=900000-".
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                if (!TextUtils.isEmpty(etag)) {
                    // The checkpoint keeps the ETag unquoted, and an entity tag is matched with
                    // its quotes.
                    connection.setRequestProperty("If-Match", "\"" + etag + "\"");
                }
            }

            int code = connection.getResponseCode();
            // 412 means the If-Match ETag no longer matches, so the partial file and checkpoint
            // are discarded and the next call starts over.
            if (code == HttpURLConnection.HTTP_PRECON_FAILED) {
                // 远端资源已变化，清理续传状态
                safeDelete(destFile);
                safeDelete(checkpointFile);
                promise.reject("RESUMABLE_DOWNLOAD_FAILED", "precondition failed (etag mismatch)");
                return;
            }
            // Any other status, such as 416 or 404, rejects and leaves the partial file and
            // checkpoint as they were.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                promise.reject("RESUMABLE_DOWNLOAD_FAILED", "http status " + code);
                return;
            }

            // Quotes are stripped so the stored ETag is unquoted, matching the form the If-Match
            // header adds quotes back to.
            String serverEtag = connection.getHeaderField("ETag");
            if (serverEtag != null) {
                serverEtag = serverEtag.replace("\"", "");
            }

            // An unknown length (reported as -1) becomes 0, so totalSize may stay 0 and progress
            // events then report a fraction of 0.0.
            long contentLength = connection.getContentLengthLong();
            if (contentLength <= 0) {
                contentLength = 0;
            }

            // A 200 means the full body is coming even if a Range was sent, so the partial file is
            // recreated empty and writing starts at 0. With 206 the total is the resume offset
            // plus the remaining length, e.g. 900000 + 4100000 = 5000000.
            if (code == HttpURLConnection.HTTP_OK) {
                downloaded = 0;
                safeDelete(destFile);
                if (!destFile.createNewFile()) {
                    promise.reject("RESUMABLE_DOWNLOAD_FAILED", "failed to re-create destination file");
                    return;
                }
                totalSize = contentLength;
            } else {
                totalSize = downloaded + contentLength;
            }

            // If the server sends no ETag, the one from the checkpoint is kept for the next
            // resume.
            if (!TextUtils.isEmpty(serverEtag)) {
                etag = serverEtag;
            }

            inputStream = connection.getInputStream();
            randomAccessFile = new RandomAccessFile(destFile, "rw");
            // Writes continue right after the bytes already on disk; for a fresh or restarted
            // download the offset is 0.
            randomAccessFile.seek(downloaded);
            lastReportedSize = downloaded;

            byte[] buffer = new byte[URL_DOWNLOAD_BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                // Checked after each read: the chunk just read is discarded, and the checkpoint
                // records only bytes actually written, so a later call resumes from exactly that
                // offset.
                if (cancelledRequests.contains(requestId)) {
                    writeCheckpoint(checkpointFile, etag, downloaded, totalSize);
                    safeClose(randomAccessFile);
                    randomAccessFile = null;
                    safeClose(inputStream);
                    inputStream = null;
                    activeConnections.remove(requestId);
                    cancelledRequests.remove(requestId);
                    promise.reject("RESUMABLE_DOWNLOAD_CANCELLED", "Download cancelled");
                    return;
                }

                randomAccessFile.write(buffer, 0, read);
                downloaded += read;
                sinceFlush += read;

                // Saving the checkpoint only every 512 KiB avoids an fsync on every 32 KiB chunk.
                if (sinceFlush >= CHECKPOINT_FLUSH_BYTES) {
                    writeCheckpoint(checkpointFile, etag, downloaded, totalSize);
                    sinceFlush = 0;
                }

                // Throttles events to one per 32 KiB, plus one when the byte count reaches the
                // known total exactly.
                if (downloaded - lastReportedSize >= URL_DOWNLOAD_BUFFER_SIZE || downloaded == totalSize) {
                    emitProgress(requestId, downloaded, totalSize);
                    lastReportedSize = downloaded;
                }
            }

            // The data is synced before the checkpoint is deleted, so a crash cannot leave a file
            // that looks complete but is missing data.
            randomAccessFile.getFD().sync();
            safeClose(randomAccessFile);
            randomAccessFile = null;
            safeClose(inputStream);
            inputStream = null;

            safeDelete(checkpointFile);
            // The final event always reports completion; when the total was unknown, the
            // downloaded count is used for both sizes, giving a fraction of 1.0 for a non-empty
            // body.
            emitProgress(requestId, totalSize > 0 ? totalSize : downloaded, totalSize > 0 ? totalSize : downloaded);

            WritableMap response = Arguments.createMap();
            response.putString("requestId", requestId);
            response.putString("filePath", destFile.getAbsolutePath());
            response.putDouble("totalSize", totalSize);
            if (!TextUtils.isEmpty(etag)) {
                response.putString("eTag", etag);
            }
            promise.resolve(response);
        } catch (Exception e) {
            // A failure after a cancel, usually the read broken by disconnect, is reported as a
            // cancellation without writing a checkpoint, so the next call resumes from the last
            // saved checkpoint trimmed to the file's length.
            if (cancelledRequests.contains(requestId)) {
                cancelledRequests.remove(requestId);
                promise.reject("RESUMABLE_DOWNLOAD_CANCELLED", "Download cancelled");
            } else {
                // Other failures save current progress so a retry can continue with a Range
                // request.
                writeCheckpoint(checkpointFile, etag, downloaded, totalSize);
                promise.reject("RESUMABLE_DOWNLOAD_FAILED", e.getMessage(), e);
            }
        } finally {
            // Always drops the registry entry and closes the streams; closing something already
            // closed and nulled above is skipped by safeClose.
            activeConnections.remove(requestId);
            safeClose(inputStream);
            safeClose(randomAccessFile);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the same payload shape as upload progress, minus the bucket fields, on the download
     * event name.
     */
    private void emitProgress(String requestId, long downloadedSize, long totalSize) {
        WritableMap payload = Arguments.createMap();
        payload.putString("requestId", requestId);
        payload.putDouble("currentSize", downloadedSize);
        payload.putDouble("totalSize", totalSize);
        payload.putDouble("progress", totalSize > 0 ? (double) downloadedSize / totalSize : 0.0d);
        sendEvent(RESUMABLE_DOWNLOAD_PROGRESS_EVENT, payload);
    }

    /**
     * Reads the whole file and parses it as JSON; any error, including malformed or truncated
     * content, returns null, which the caller treats as a fresh start.
     */
    private JSONObject readCheckpoint(File checkpointFile) {
        FileInputStream input = null;
        try {
            int size = (int) checkpointFile.length();
            byte[] buffer = new byte[size];
            input = new FileInputStream(checkpointFile);
            int offset = 0;
            while (offset < size) {
                int read = input.read(buffer, offset, size - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        } finally {
            safeClose(input);
        }
    }

    /**
     * Overwrites the file with {"etag", "downloadedSize", "totalSize"} and syncs it; failures are
     * swallowed so a checkpoint problem never fails the download itself.
     */
    private void writeCheckpoint(File checkpointFile, String etag, long downloadedSize, long totalSize) {
        FileOutputStream output = null;
        try {
            JSONObject json = new JSONObject();
            json.put("etag", etag == null ? "" : etag);
            json.put("downloadedSize", downloadedSize);
            json.put("totalSize", totalSize);

            output = new FileOutputStream(checkpointFile, false);
            output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        } catch (Exception ignored) {
        } finally {
            safeClose(output);
        }
    }

    /**
     * Close errors are ignored because these calls happen during cleanup, where the outcome has
     * already been decided.
     */
    private void safeClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * The delete result is ignored; callers that need a confirmed delete call File.delete
     * themselves.
     */
    private void safeDelete(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * A value without a scheme is treated as a plain path and must exist, e.g. "/sdcard/a.jpg";
     * file and content URIs are handed to the SDK as a Uri without an existence check; any other
     * scheme such as http is rejected as invalid options.
     */
    private MultipartUploadRequest createMultipartRequest(String bucketName, String objectKey, String filePath) {
        Uri uri = Uri.parse(filePath);
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            File file = new File(filePath);
            if (!file.exists()) {
                throw new IllegalArgumentException("filePath does not exist");
            }
            return new MultipartUploadRequest<>(bucketName, objectKey, filePath);
        }
        if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
            return new MultipartUploadRequest<>(bucketName, objectKey, uri);
        }
        throw new IllegalArgumentException("filePath must be a local path, file:// uri or content:// uri");
    }

    /**
     * Combines temporary-token credentials with a configuration that sets CRC64 checking and tries
     * V4 signing; region is applied only when provided.
     */
    private OSS createClient(String endpoint, String accessKeyId, String accessKeySecret, String securityToken,
            String region, boolean enableCrc64) {
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId,
                accessKeySecret, securityToken);

        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setCheckCRC64(enableCrc64);
        enableV4SignatureIfPossible(configuration);

        OSSClient client = new OSSClient(reactContext.getApplicationContext(), endpoint, credentialProvider,
                configuration);
        if (!TextUtils.isEmpty(region)) {
            trySetRegion(client, region);
        }
        return client;
    }

    /**
     * Looks for a SignVersion enum in two packages and sets V4 on the configuration from the first
     * one that works; if neither exists or the setter is missing, the configuration's default
     * signing is kept.
     */
    private void enableV4SignatureIfPossible(ClientConfiguration configuration) {
        String[] classCandidates = new String[] {
                "com.alibaba.sdk.android.oss.common.auth.SignVersion",
                "com.alibaba.sdk.android.oss.common.comm.SignVersion"
        };

        for (String className : classCandidates) {
            try {
                Class<?> signVersionClass = Class.forName(className);
                Class enumClass = signVersionClass.asSubclass(Enum.class);
                Object v4Value = Enum.valueOf(enumClass, "V4");
                Method setSignVersion = configuration.getClass().getMethod("setSignVersion", signVersionClass);
                setSignVersion.invoke(configuration, v4Value);
                return;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reflection lets the call compile against clients without setRegion; if the method is absent
     * or fails, the region is silently skipped.
     */
    private void trySetRegion(OSSClient client, String region) {
        try {
            Method setRegion = client.getClass().getMethod("setRegion", String.class);
            setRegion.invoke(client, region);
        } catch (Exception ignored) {
        }
    }

    /**
     * Events go to JavaScript through the device event emitter, whether or not any listener is
     * registered.
     */
    private void sendEvent(String eventName, WritableMap payload) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, payload);
    }

    /**
     * Prefers the raw server message, then the exception message, then a fixed text, and appends
     * the error code in brackets, e.g. "message [Code]".
     */
    private String buildServiceErrorMessage(ServiceException e) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(e.getRawMessage())) {
            builder.append(e.getRawMessage());
        } else if (!TextUtils.isEmpty(e.getMessage())) {
            builder.append(e.getMessage());
        } else {
            builder.append("OSS service exception");
        }
        if (!TextUtils.isEmpty(e.getErrorCode())) {
            builder.append(" [").append(e.getErrorCode()).append("]");
        }
        return builder.toString();
    }

    /**
     * Missing, null and empty values are all rejected with "<key> is required", which the callers
     * turn into INVALID_OPTIONS.
     */
    private String getRequiredString(ReadableMap params, String key) {
        String value = getOptionalString(params, key);
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }

    private String getOptionalString(ReadableMap params, String key) {
        if (!params.hasKey(key) || params.isNull(key)) {
            return null;
        }
        return params.getString(key);
    }

    /**
     * Non-numeric values are rejected instead of coerced; numbers arrive from JavaScript as
     * doubles and are truncated toward zero.
     */
    private long getLong(ReadableMap params, String key, long defaultValue) {
        if (!params.hasKey(key) || params.isNull(key)) {
            return defaultValue;
        }
        if (params.getType(key) != ReadableType.Number) {
            throw new IllegalArgumentException(key + " must be a number");
        }
        return (long) params.getDouble(key);
    }

    /**
     * Missing or null keys give the default; no type check is done here, unlike getLong.
     */
    private boolean getBoolean(ReadableMap params, String key, boolean defaultValue) {
        if (!params.hasKey(key) || params.isNull(key)) {
            return defaultValue;
        }
        return params.getBoolean(key);
    }

    /**
     * Calls a public no-argument method by name and converts its result with String.valueOf; a
     * missing method or any invocation error returns null.
     */
    private String invokeStringGetter(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            Object value = method.invoke(target);
            return value == null ? null : String.valueOf(value);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Skips null and empty values so the response never carries blank keys.
     */
    private void putStringIfPresent(WritableMap payload, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            payload.putString(key, value);
        }
    }

    /**
     * These two methods do nothing here; event delivery does not depend on listener counts.
     */
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(double count) {
    }
}
