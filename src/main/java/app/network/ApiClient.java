package app.network;

import android.webkit.CookieManager;

import java.io.IOException;

import lt.lanlelin.protegus_dissel.requests.IRequestService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public abstract class ApiClient {

    /**
     * The one address of the cloud: portal pages, API and realtime socket share it, so the API
     * sees the page's session cookie. A run on another host sets -Dserver.url (with the trailing
     * slash); the switch icon files come from -Dicon.url.
     */
    public static final String SERVER_URL = System.getProperty("server.url", "https://m.alarmpanel.example/");
    public static final String ICON_URL = System.getProperty("icon.url", "https://m.icon-service.example/");

    private static final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SERVER_URL)
                .client(createHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

    /**
     * Must stay below retrofit, because static fields initialise in textual order and retrofit
     * would still be null here otherwise.
     */
    private static final IRequestService requestService = retrofit.create(IRequestService.class);

    public static IRequestService getRequestService() {
        return requestService;
    }

    private static OkHttpClient createHttpClient() {
        Interceptor cookieInterceptor = chain -> {
            // Reuses the WebView's cookies for the API host, so API calls share the page's
            // session. When no cookie is stored this is null and no header is sent.
            String cookies = CookieManager.getInstance().getCookie(SERVER_URL);

            Request.Builder headerBuilder = chain.request().newBuilder();
            if (cookies != null) {
                headerBuilder.addHeader("Cookie", cookies);
            }
            Request request = headerBuilder.build();
            return chain.proceed(request);
        };


        return new OkHttpClient()
                .newBuilder().addNetworkInterceptor(cookieInterceptor)
                .build();
    }
}
