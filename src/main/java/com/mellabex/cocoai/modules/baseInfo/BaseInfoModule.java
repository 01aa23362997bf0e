/*
 * Gives JavaScript an app reload, a fixed environment name, the install channel, free space on the
 * data partition, and a synchronous call that Snappy-compresses a string and returns it as Base64.
 * The compressor is a self-contained greedy encoder of the Snappy raw block format. snappyCompress
 * writes a length preamble. It then hashes four-byte windows into a table of last-seen positions
 * and emits literal and copy elements through the small emit helpers. The bridge methods share
 * only the static context set in the constructor.
 */
package com.mellabex.cocoai.modules.baseInfo;

import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.tencent.vasdolly.helper.ChannelReaderUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BaseInfoModule extends ReactContextBaseJavaModule {
    /**
     * Static, so it holds the context of the most recently constructed instance, and every bridge
     * method reads it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Largest back-reference distance allowed, so every copy offset fits the two-byte offset
     * field.
     */
    private static final int SNAPPY_MAX_OFFSET = 0xFFFF;
    private static final int SNAPPY_MIN_MATCH = 4;
    private static final int SNAPPY_MAX_HASH_TABLE_SIZE = 1 << 14;

    public BaseInfoModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "BaseInfoModule";
    }

    @ReactMethod
    public void restartApp() {
        // The host reload is posted to the UI thread. If the application has no ReactHost, nothing
        // happens.
        UiThreadUtil.runOnUiThread(() -> {
            ReactApplication app = (ReactApplication) reactContext.getApplicationContext();
            ReactHost host = app.getReactHost();
            if (host != null) {
                host.reload("Privacy agreement required");  // 会销毁上下文
            }
        });
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getEnv() {
        return "release";
    }

    @ReactMethod
    public void getChannelName(Promise promise) {
        // Any exception while reading the channel falls through to resolving an empty string, so
        // this promise never rejects.
        try {
            promise.resolve(ChannelReaderUtil.getChannel(reactContext));
            return;
        } catch (Exception e) {
            // do nothing
        }
        promise.resolve("");
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getChannelNameSync() {
        try {
            return ChannelReaderUtil.getChannel(reactContext);
        } catch (Exception e) {
            return "";
        }
    }

    // 获取剩余存储空间
    @ReactMethod
    public void getFreeStorageSpace(Promise promise) {
        // 初始化 StatFs 实例，获取 /data 分区信息
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // The long byte count is cast to double because JavaScript numbers are doubles. A
            // failure resolves 0 instead of rejecting.
            promise.resolve((double) statFs.getAvailableBytes());
            return;
        } catch (Exception e) {
            promise.resolve(0);
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSnappyedCompressBase64Data(@Nullable String input) {
        // A null input yields null. Any Throwable thrown during compression or encoding is
        // swallowed and also leaves the result null.
        if (input == null) {
            return null;
        }

        String result = null;
        try {
            byte[] compressed = snappyCompress(input.getBytes(StandardCharsets.UTF_8));
            result = Base64.encodeToString(compressed, Base64.NO_WRAP);
        } catch (Throwable ignored) {
        }
        return result;
    }

    /**
     * Output is the source length as a varint followed by literal and copy elements. An empty
     * input produces only the single preamble byte 0.
     */
    private static byte[] snappyCompress(byte[] source) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(source.length + 32);
        writeSnappyVarInt(output, source.length);
        if (source.length == 0) {
            return output.toByteArray();
        }

        // Slots scale with the input size: 1000 bytes gets 1024 slots, and any input of 16384
        // bytes or more gets 16384.
        int hashTableSize = getSnappyHashTableSize(source.length);
        int[] hashTable = new int[hashTableSize];
        Arrays.fill(hashTable, -1);

        int literalStart = 0;
        int i = 0;
        // Probing stops three bytes before the end so load32 at i never reads past the array. A
        // 10-byte input probes positions 0 to 6.
        int matchSearchEnd = source.length - (SNAPPY_MIN_MATCH - 1);

        while (i < matchSearchEnd) {
            int sequence = load32(source, i);
            int hash = snappyHash(sequence, hashTableSize);
            int candidate = hashTable[hash];
            hashTable[hash] = i;

            // equals4 re-checks the bytes because different sequences can share a hash slot.
            if (candidate >= 0
                    && i - candidate <= SNAPPY_MAX_OFFSET
                    && equals4(source, candidate, i)) {
                if (literalStart < i) {
                    emitSnappyLiteral(output, source, literalStart, i - literalStart);
                }

                // The first four bytes are already known to be equal. findMatchLength extends
                // forward and may run into the bytes being encoded, which the format allows as an
                // overlapping copy.
                int matchLength = SNAPPY_MIN_MATCH
                        + findMatchLength(source, candidate + SNAPPY_MIN_MATCH, i + SNAPPY_MIN_MATCH);
                emitSnappyCopy(output, i - candidate, matchLength);
                i += matchLength;
                literalStart = i;

                if (i < matchSearchEnd) {
                    // Hashing the position just before the new i seeds the table with data from
                    // inside the copied match. The guard keeps that load32 within bounds.
                    int previous = i - 1;
                    hashTable[snappyHash(load32(source, previous), hashTableSize)] = previous;
                }
            } else {
                i++;
            }
        }

        if (literalStart < source.length) {
            emitSnappyLiteral(output, source, literalStart, source.length - literalStart);
        }
        return output.toByteArray();
    }

    /**
     * Writes little-endian base-128: seven bits per byte, with the high bit set on all but the
     * last byte, so 300 becomes 0xAC 0x02.
     */
    private static void writeSnappyVarInt(ByteArrayOutputStream output, int value) {
        int remaining = value;
        while (remaining >= 0x80) {
            output.write((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        output.write(remaining);
    }

    private static void emitSnappyLiteral(ByteArrayOutputStream output, byte[] source, int offset, int length) {
        // Lengths up to 60 fit in the tag as (length-1)<<2. Longer lengths use tag 59 plus the
        // count of extra bytes, followed by length-1 little-endian; a length of 300 writes 244,
        // 0x2B, 0x01.
        int value = length - 1;
        if (value < 60) {
            output.write(value << 2);
        } else {
            int lengthBytes = 1;
            int tmp = value;
            while ((tmp >>>= 8) != 0) {
                lengthBytes++;
            }
            output.write(((59 + lengthBytes) << 2));
            for (int i = 0; i < lengthBytes; i++) {
                output.write((value >>> (8 * i)) & 0xFF);
            }
        }
        output.write(source, offset, length);
    }

    private static void emitSnappyCopy(ByteArrayOutputStream output, int offset, int length) {
        int remaining = length;
        // Long matches are split into pieces of at most 64. Remainders of 65 to 67 take 60 first
        // so the last piece is never below 4; 66 becomes 60 and 6, and 70 becomes 64 and 6.
        while (remaining >= 68) {
            emitSnappyCopyLessThan64(output, offset, 64);
            remaining -= 64;
        }
        if (remaining > 64) {
            emitSnappyCopyLessThan64(output, offset, 60);
            remaining -= 60;
        }
        emitSnappyCopyLessThan64(output, offset, remaining);
    }

    private static void emitSnappyCopyLessThan64(ByteArrayOutputStream output, int offset, int length) {
        // Lengths 4 to 11 with an offset under 2048 use the two-byte form: tag 01, length-4 in
        // bits 2 to 4, and the top three offset bits in bits 5 to 7. All other copies use tag 10
        // with length-1 and a little-endian 16-bit offset.
        if (length < 12 && offset < 2048) {
            output.write(1 | ((length - 4) << 2) | ((offset >>> 8) << 5));
            output.write(offset & 0xFF);
        } else {
            output.write(2 | ((length - 1) << 2));
            output.write(offset & 0xFF);
            output.write((offset >>> 8) & 0xFF);
        }
    }

    private static int getSnappyHashTableSize(int length) {
        int hashTableSize = 256;
        while (hashTableSize < SNAPPY_MAX_HASH_TABLE_SIZE && hashTableSize < length) {
            hashTableSize <<= 1;
        }
        return hashTableSize;
    }

    private static int snappyHash(int value, int hashTableSize) {
        // The size is always a power of two, so trailing zeros give log2(size) and the shift keeps
        // the top bits of the product; 1024 slots shifts by 22, giving an index below 1024.
        return (value * 506832829) >>> (32 - Integer.numberOfTrailingZeros(hashTableSize));
    }

    private static int load32(byte[] source, int index) {
        return (source[index] & 0xFF)
                | ((source[index + 1] & 0xFF) << 8)
                | ((source[index + 2] & 0xFF) << 16)
                | ((source[index + 3] & 0xFF) << 24);
    }

    private static boolean equals4(byte[] source, int first, int second) {
        return source[first] == source[second]
                && source[first + 1] == source[second + 1]
                && source[first + 2] == source[second + 2]
                && source[first + 3] == source[second + 3];
    }

    private static int findMatchLength(byte[] source, int first, int second) {
        int length = 0;
        // Only the second index is bounds-checked, which suffices because first always lies before
        // second.
        while (second + length < source.length && source[first + length] == source[second + length]) {
            length++;
        }
        return length;
    }
}
