package app.zalrotor.library_network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpHelper {
    private static Context context;
    private static ApiService apiService;
    private static String builtBaseUrl;

    public static void setContext(Context context) {
        HttpHelper.context = context.getApplicationContext();
    }

    /**
     * The service for Host's current base URL; it is built again when the URL has changed.
     */
    public static synchronized ApiService getApiService() {
        String baseUrl = Host.getBaseUrl();
        if (apiService == null || !baseUrl.equals(builtBaseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(withHostHeaders(chain.request())))
                    .build();
            apiService = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    // Callbacks run on the main thread, as the screens expect.
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build()
                    .create(ApiService.class);
            builtBaseUrl = baseUrl;
        }
        return apiService;
    }

    /** Host's values are read per request, so later changes reach the server. */
    private static Request withHostHeaders(Request request) {
        Request.Builder builder = request.newBuilder();
        addHeader(builder, "version", Host.APP_VERSION);
        addHeader(builder, "appId", Host.CURRENT_APP_ID);
        addHeader(builder, "uuid", Host.UUID);
        return builder.build();
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }
}
