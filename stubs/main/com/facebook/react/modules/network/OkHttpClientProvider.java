// Stand-in for React Native's OkHttpClientProvider (not served).
package com.facebook.react.modules.network;

import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;

/**
 * Where networking takes its OkHttp client, built by the factory the app sets, if any.
 */
public final class OkHttpClientProvider {
  private static OkHttpClient client;
  private static OkHttpClientFactory factory;

  private OkHttpClientProvider() {}

  public static synchronized void setOkHttpClientFactory(OkHttpClientFactory okHttpClientFactory) {
    factory = okHttpClientFactory;
    client = null;
  }

  /** The shared client, created on first use. */
  public static synchronized OkHttpClient getOkHttpClient() {
    if (client == null) client = createClient();
    return client;
  }

  public static OkHttpClient createClient() {
    OkHttpClientFactory f;
    synchronized (OkHttpClientProvider.class) {
      f = factory;
    }
    return f != null ? f.createNewNetworkModuleClient() : createClientBuilder().build();
  }

  /** No timeouts, as React Native's networking uses. */
  public static OkHttpClient.Builder createClientBuilder() {
    return new OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS);
  }
}
