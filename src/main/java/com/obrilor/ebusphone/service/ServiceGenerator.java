/*
 * Builds Retrofit service implementations from one shared static Retrofit builder and one shared
 * OkHttp client builder. Each createService call clears the client builder's interceptors and adds
 * request-line logging. It then optionally adds a Basic or Bearer header interceptor and builds a
 * fresh client and service. Each built client keeps its own copy of the interceptor list, so later
 * calls leave earlier services unchanged. The methods are synchronized because they mutate the
 * shared builders.
 */
package com.obrilor.ebusphone.service;

import com.obrilor.ebusphone.BuildConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.codec.binary.Base64;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class ServiceGenerator {
    public static final String API_BASE_URL = "https://api.busline.example";

    /**
     * The base URL is read from the ebus.api.url system property once, at class load, so setting
     * the property later has no effect.
     */
    private static Retrofit.Builder builder =
            new Retrofit.Builder()
                    .baseUrl(System.getProperty("ebus.api.url", API_BASE_URL))
                    .addConverterFactory(JacksonConverterFactory.create());

    static HttpLoggingInterceptor logging = new HttpLoggingInterceptor();

    private static OkHttpClient.Builder httpClient =
            new OkHttpClient.Builder();


    public static synchronized <S> S createService(Class<S> serviceClass) {
        httpClient.interceptors().clear();
        // log request lines only, so bodies and credentials stay out of the log
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        // Resolves to the authToken overload with a null token. Unauthenticated services therefore
        // also get the 180-second timeouts and no Authorization header, and that overload clears
        // and re-adds the logging interceptor itself.
        return createService(serviceClass, null);
    }


    /**
     * Sets no timeouts of its own, so it uses whatever values the shared builder already holds
     * from earlier calls. With a null username or password, it only adds logging.
     */
    public static synchronized <S> S createService(Class<S> serviceClass, final String username, final String password) {
        httpClient.interceptors().clear();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        // For example, username a and password b give the header "Basic YTpi". The bytes come from
        // the platform default charset.
        if (username != null && password != null) {
// concatenate username and password with colon for authentication
            String credentials = username + ":" + password;
// create Base64 encoded string
            final String basic =
                    "Basic " + new String(Base64.encodeBase64(credentials.getBytes()));
            String versionweb = BuildConfig.VERSION_NAME;
            int versionandroid = BuildConfig.VERSION_CODE;
            // The version header joins name and code as name(code).
            final String version = versionweb + "(" + versionandroid + ")";

            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // header() replaces any value the request already had under these names.
                    // method() with the original body keeps the verb and payload unchanged.
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Authorization", basic)
                            .header("Accept", "application/json")
                            .header("app", "android")
                            .header("version", version)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }
        OkHttpClient client = httpClient.build();
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }



    /**
     * Sets 180-second timeouts on the shared builder, and they remain there for later calls of the
     * other overloads. A non-null token adds a Bearer interceptor, which sends no Accept header,
     * unlike the Basic overload.
     */
    public static synchronized <S> S createService(Class<S> serviceClass, final String authToken) {
        httpClient.interceptors().clear();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        httpClient.readTimeout(180, TimeUnit.SECONDS);
        httpClient.connectTimeout(180, TimeUnit.SECONDS);
        httpClient.writeTimeout(180, TimeUnit.SECONDS);

        // The token is captured now, so a token stored in TokenManager later reaches only services
        // created afterwards.
        if (authToken != null) {
            String versionweb = BuildConfig.VERSION_NAME;
            int versionandroid = BuildConfig.VERSION_CODE;
            final String version = versionweb + "(" + versionandroid + ")";

            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .header("Authorization", "Bearer " + authToken)
                            .header("app", "android")
                            .header("version", version)
                            .method(original.method(), original.body());

                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }

        OkHttpClient client = httpClient.build();
        // The client above is already built with the values set earlier, so this call affects only
        // later builds.
        httpClient.readTimeout(180, TimeUnit.SECONDS).connectTimeout(180, TimeUnit.SECONDS);
        Retrofit retrofit = builder.client(client).build();
        return retrofit.create(serviceClass);
    }
}
