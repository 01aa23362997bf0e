/*
 * Bridges React Native calls to the WeChat open SDK: it registers an app id, checks for or opens
 * the WeChat app, and sends login, local-image share and payment requests. Each send stores the
 * caller's Promise in a pending field for its kind. When the SDK later parses a returning Intent
 * passed to handleIntent, it calls onResp, which turns the response into a map, resolves the
 * matching pending promise and clears it. registerApp must succeed first, because auth, share and
 * pay reject through ensureRegistered while no API exists.
 */
package com.mellabex.cocoai.modules.wechat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class RNWechatModule extends ReactContextBaseJavaModule implements IWXAPIEventHandler {

	private static final String TAG = "RNWechatModule";
	private static final String MODULE_NAME = "RNWechatModule";
	private static final int MAX_THUMB_BYTES = 32 * 1024;
	/**
	 * 24 * 1024 * 1024 = 25,165,824 bytes; shareLocalImage rejects any file longer than this.
	 */
	private static final int MAX_IMAGE_BYTES = 24 * 1024 * 1024;
	private static final int[] THUMB_TARGET_SIZES = new int[]{720, 480, 240};
	/**
	 * Static so handleIntent can reach the module without an instance, and weak so this field
	 * alone does not keep a module alive.
	 */
	private static WeakReference<RNWechatModule> moduleRef;

	private final ReactApplicationContext reactContext;
	/**
	 * Null until registerApp gets a non-empty id; the send methods reach it only after
	 * ensureRegistered has checked it.
	 */
	private IWXAPI wxApi;
	private String currentAppId;
	/**
	 * One pending promise per request kind; a second request of the same kind before a response
	 * replaces the stored promise.
	 */
	private Promise authPromise;
	private Promise sharePromise;
	private Promise payPromise;

	public RNWechatModule(ReactApplicationContext reactContext) {
		super(reactContext);
		this.reactContext = reactContext;
		// Each new instance overwrites the reference, so handleIntent targets the most recently
		// constructed module.
		moduleRef = new WeakReference<>(this);
	}

	@Override
	public String getName() {
		return MODULE_NAME;
	}

	/**
	 * Does nothing when no live module exists, registerApp has not run, or the intent is null;
	 * otherwise the SDK reads the intent and calls back onResp or onReq on that module.
	 */
	public static void handleIntent(Intent intent) {
		RNWechatModule module = moduleRef == null ? null : moduleRef.get();
		if (module != null && module.wxApi != null && intent != null) {
			module.wxApi.handleIntent(intent, module);
		}
	}

	@ReactMethod
	public void registerApp(String appId, String universalLink, Promise promise) {
		if (TextUtils.isEmpty(appId)) {
			promise.resolve(false);
			return;
		}

		currentAppId = appId;
		wxApi = WXAPIFactory.createWXAPI(reactContext.getApplicationContext(), appId, true);
		promise.resolve(wxApi.registerApp(appId));
	}

	@ReactMethod
	public void isWXAppInstalled(Promise promise) {
		if (wxApi != null) {
			promise.resolve(wxApi.isWXAppInstalled());
			return;
		}

		promise.resolve(isPackageInstalled("com.tencent.mm"));
	}

	@ReactMethod
	public void openWXApp(Promise promise) {
		// Resolves false rather than rejecting when no app is registered.
		if (wxApi == null) {
			promise.resolve(false);
			return;
		}

		promise.resolve(wxApi.openWXApp());
	}

	@ReactMethod
	public void sendAuthRequest(String scope, String state, Promise promise) {
		if (!ensureRegistered(promise)) {
			return;
		}

		if (TextUtils.isEmpty(scope)) {
			promise.reject("WECHAT_SCOPE_EMPTY", "Wechat auth scope is empty");
			return;
		}

		SendAuth.Req req = new SendAuth.Req();
		req.scope = scope;
		req.state = state == null ? "" : state;
		// Stored before sending so that sendReq's failure path has a pending promise to clear.
		authPromise = promise;
		sendReq(req, "auth", promise);
	}

	@ReactMethod
	public void shareLocalImage(ReadableMap options, Promise promise) {
		if (!ensureRegistered(promise)) {
			return;
		}

		String imagePath = getString(options, "imagePath");
		if (TextUtils.isEmpty(imagePath)) {
			imagePath = getString(options, "imageUrl");
		}
		imagePath = imagePath == null ? "" : imagePath.replace("file://", "");
		if (TextUtils.isEmpty(imagePath)) {
			promise.reject("IMAGE_PATH_EMPTY", "Image path is empty");
			return;
		}

		File imageFile = new File(imagePath);
		if (!imageFile.exists()) {
			promise.reject("FILE_NOT_FOUND", "Image file does not exist");
			return;
		}
		if (imageFile.length() <= 0) {
			promise.reject("IMAGE_READ_FAILED", "Read image failed");
			return;
		}
		if (imageFile.length() > MAX_IMAGE_BYTES) {
			promise.reject("IMAGE_TOO_LARGE", "Wechat image size must be less than 24MB");
			return;
		}

		WXImageObject imageObject = new WXImageObject();
		String imageUri;
		try {
			// The SDK is handed a content URI with a read grant instead of the raw path.
			imageUri = fileProviderUriForFile(imageFile);
		} catch (IllegalArgumentException e) {
			// The file lies outside the FileProvider's paths.
			promise.reject("WECHAT_SEND_FAILED", e.getMessage());
			return;
		}
		// Logging only; the share proceeds even if the URI cannot be decoded.
		logShareImageInfo(imagePath, imageUri, imageFile.length());
		imageObject.setImagePath(imageUri);

		WXMediaMessage mediaMessage = new WXMediaMessage();
		mediaMessage.mediaObject = imageObject;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("image");
		req.message = mediaMessage;
		// Only a scene that equals the timeline constant selects the timeline; a missing key, an
		// unparsable string (both give 0) or any other number sends to a chat session.
		req.scene = getInt(options, "scene") == SendMessageToWX.Req.WXSceneTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		sharePromise = promise;
		sendReq(req, "share", promise);
	}

	@ReactMethod
	public void pay(ReadableMap options, Promise promise) {
		if (!ensureRegistered(promise)) {
			return;
		}

		PayReq req = new PayReq();
		req.appId = currentAppId;
		req.partnerId = getString(options, "partnerId");
		req.prepayId = getString(options, "prepayId");
		req.nonceStr = getString(options, "nonceStr");
		req.timeStamp = getString(options, "timeStamp");
		req.packageValue = getString(options, "package");
		req.sign = getString(options, "sign");

		// Any of the six fields being empty rejects before a pending promise is stored.
		if (TextUtils.isEmpty(req.partnerId) || TextUtils.isEmpty(req.prepayId) || TextUtils.isEmpty(req.nonceStr)
			|| TextUtils.isEmpty(req.timeStamp) || TextUtils.isEmpty(req.packageValue) || TextUtils.isEmpty(req.sign)) {
			promise.reject("WECHAT_PAY_PARAMS_INVALID", "Wechat pay params are invalid");
			return;
		}

		payPromise = promise;
		sendReq(req, "pay", promise);
	}

	/**
	 * Handles only an immediate refusal by the SDK; on success the promise stays pending until
	 * onResp. Callers ensure wxApi is non-null.
	 */
	private void sendReq(BaseReq req, String type, Promise promise) {
		if (!wxApi.sendReq(req)) {
			clearPending(type);
			promise.reject("WECHAT_SEND_FAILED", "Wechat request send failed");
		}
	}

	/**
	 * Rejects the promise itself, so callers must return as soon as this gives false.
	 */
	private boolean ensureRegistered(Promise promise) {
		if (wxApi == null || TextUtils.isEmpty(currentAppId)) {
			promise.reject("WECHAT_NOT_REGISTERED", "Wechat app is not registered");
			return false;
		}
		return true;
	}

	/**
	 * Missing or null keys give "" rather than null. Whole numbers drop the decimal part (42.0
	 * gives "42"), while 3.5 stays "3.5".
	 */
	private String getString(ReadableMap options, String key) {
		if (options == null || !options.hasKey(key) || options.isNull(key)) {
			return "";
		}
		if (options.getType(key) == ReadableType.Number) {
			double value = options.getDouble(key);
			long number = (long) value;
			return value == number ? String.valueOf(number) : String.valueOf(value);
		}
		return options.getString(key);
	}

	/**
	 * Missing or null keys give 0, and a string is parsed, so "2" gives 2 and "abc" gives 0.
	 */
	private int getInt(ReadableMap options, String key) {
		if (options == null || !options.hasKey(key) || options.isNull(key)) {
			return 0;
		}
		if (options.getType(key) == ReadableType.String) {
			try {
				return Integer.parseInt(options.getString(key));
			} catch (NumberFormatException ignored) {
				return 0;
			}
		}
		return options.getInt(key);
	}

	private byte[] createThumbData(String imagePath) {
		for (int targetSize : THUMB_TARGET_SIZES) {
			Bitmap sampledBitmap = decodeSampledBitmap(imagePath, targetSize, targetSize);
			if (sampledBitmap == null) {
				continue;
			}

			int quality = 85;
			byte[] thumbData = compressBitmap(sampledBitmap, quality);
			while (thumbData.length > MAX_THUMB_BYTES && quality > 10) {
				quality -= 10;
				thumbData = compressBitmap(sampledBitmap, quality);
			}
			sampledBitmap.recycle();

			if (thumbData.length <= MAX_THUMB_BYTES) {
				return thumbData;
			}
		}
		return null;
	}

	/**
	 * The authority is the app's package name plus ".fileprovider". getUriForFile throws
	 * IllegalArgumentException for files outside the provider's paths, which shareLocalImage
	 * catches. Read access is granted to the WeChat package only.
	 */
	private String fileProviderUriForFile(File imageFile) {
		Uri imageUri = FileProvider.getUriForFile(
			reactContext,
			reactContext.getPackageName() + ".fileprovider",
			imageFile
		);
		reactContext.grantUriPermission("com.tencent.mm", imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return imageUri.toString();
	}

	/**
	 * Two bounds-only decodes read the image's size and MIME type without loading pixels: one from
	 * the file path and one through the content URI. This lets the log show whether the shared URI
	 * resolves to the same image.
	 */
	private void logShareImageInfo(String imagePath, String imageUri, long imageSize) {
		BitmapFactory.Options fileOptions = new BitmapFactory.Options();
		fileOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, fileOptions);

		BitmapFactory.Options uriOptions = new BitmapFactory.Options();
		uriOptions.inJustDecodeBounds = true;
		InputStream inputStream = null;
		try {
			// A failure to open or decode the URI is logged as a warning and does not stop the
			// share; the stream is closed in finally either way.
			inputStream = reactContext.getContentResolver().openInputStream(Uri.parse(imageUri));
			BitmapFactory.decodeStream(inputStream, null, uriOptions);
		} catch (Exception e) {
			Log.w(TAG, "wechat share image uri decode failed: " + imageUri, e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ignored) {
				}
			}
		}

		Log.d(TAG, "wechat share image path=" + imagePath
			+ ", fileSize=" + imageSize
			+ ", fileWidth=" + fileOptions.outWidth
			+ ", fileHeight=" + fileOptions.outHeight
			+ ", fileMime=" + fileOptions.outMimeType
			+ ", sharePath=" + imageUri
			+ ", uriWidth=" + uriOptions.outWidth
			+ ", uriHeight=" + uriOptions.outHeight
			+ ", uriMime=" + uriOptions.outMimeType);
	}

	private Bitmap decodeSampledBitmap(String imagePath, int targetWidth, int targetHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);

		options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(imagePath, options);
	}

	private int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		while (height / inSampleSize > targetHeight || width / inSampleSize > targetWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	private byte[] compressBitmap(Bitmap bitmap, int quality) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		return outputStream.toByteArray();
	}

	/**
	 * For example "image1700000000000"; two calls in the same millisecond give the same id.
	 */
	private String buildTransaction(String type) {
		return type + System.currentTimeMillis();
	}

	/**
	 * A missing package raises NameNotFoundException, which maps to false.
	 */
	private boolean isPackageInstalled(String packageName) {
		try {
			reactContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException ignored) {
			return false;
		}
	}

	/**
	 * errCode and type are always set; string fields are added only when non-empty, so JavaScript
	 * sees an absent key rather than an empty string.
	 */
	private WritableMap mapFromResp(BaseResp resp) {
		WritableMap result = new WritableNativeMap();
		result.putInt("errCode", resp.errCode);
		result.putInt("type", resp.getType());
		if (!TextUtils.isEmpty(resp.errStr)) {
			result.putString("errStr", resp.errStr);
		}

		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp authResp = (SendAuth.Resp) resp;
			if (!TextUtils.isEmpty(authResp.code)) {
				result.putString("code", authResp.code);
			}
			if (!TextUtils.isEmpty(authResp.state)) {
				result.putString("state", authResp.state);
			}
			if (!TextUtils.isEmpty(authResp.lang)) {
				result.putString("lang", authResp.lang);
			}
			if (!TextUtils.isEmpty(authResp.country)) {
				result.putString("country", authResp.country);
			}
		}

		return result;
	}

	/**
	 * An unknown type clears nothing.
	 */
	private void clearPending(String type) {
		if ("auth".equals(type)) {
			authPromise = null;
		} else if ("share".equals(type)) {
			sharePromise = null;
		} else if ("pay".equals(type)) {
			payPromise = null;
		}
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		WritableMap result = mapFromResp(baseResp);

		if (baseResp instanceof SendAuth.Resp && authPromise != null) {
			authPromise.resolve(result);
			clearPending("auth");
		} else if (baseResp instanceof PayResp && payPromise != null) {
			payPromise.resolve(result);
			clearPending("pay");
		} else if (sharePromise != null) {
			sharePromise.resolve(result);
			clearPending("share");
		}
	}

}
