/*
 * Supplies networking objects to Dagger: a Gson instance, an OkHttp client with its interceptors,
 * a Retrofit instance built from both, and one service per REST interface created from that
 * Retrofit. All are singletons, so every service shares one client and one converter. Each request
 * passes through a URL rewrite, then logging, then the header interceptor before it goes out.
 */
package com.welreno.holo.data.api

import com.welreno.holo.data.api.adapter.LiveDataCallAdapterFactory
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import android.util.Base64
import android.util.Log

import com.welreno.holo.context.Preferences
import com.welreno.tango.player.utilities.ApiHost

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class RestModule {

    /**
     * The level is chosen once, when the module is created: bodies are logged only if the OkHttp
     * tag is loggable at debug level.
     */
    private val httpLoggingInterceptor = HttpLoggingInterceptor().setLevel(
            if (Log.isLoggable("OkHttp", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY
            else HttpLoggingInterceptor.Level.NONE)


    @Provides
    @Singleton
    fun providePoseRestService(retrofit: Retrofit): PoseRestService {
        return retrofit.create(PoseRestService::class.java)
    }

    @Provides
    @Singleton
    fun provideAuthRestService(retrofit: Retrofit): AuthRestService {
        return retrofit.create(AuthRestService::class.java)
    }

    @Provides
    @Singleton
    fun provideFilterRestService(retrofit: Retrofit): FilterRestService {
        return retrofit.create(FilterRestService::class.java)
    }

    @Provides
    @Singleton
    fun providePromotionRestService(retrofit: Retrofit): PromotionRestService {
        return retrofit.create(PromotionRestService::class.java)
    }

    @Provides
    @Singleton
    fun provideTagRestService(retrofit: Retrofit): TagRestService {
        return retrofit.create(TagRestService::class.java)
    }

    @Provides
    @Singleton
    fun provideUserRestService(retrofit: Retrofit): UserRestService {
        return retrofit.create(UserRestService::class.java)
    }

    @Provides
    @Singleton
    fun provideGson(): Gson {
        val gsonBuilder = GsonBuilder()
        // Dates are written and read with this pattern, which includes milliseconds and a numeric
        // zone offset.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        return gsonBuilder.create()
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(headersInterceptor: Interceptor): OkHttpClient {
        val client = OkHttpClient.Builder()
        // Runs first, so every request URL, absolute or relative, goes through ApiHost.rewrite
        // before logging or headers see it.
        client.addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(ApiHost.rewrite(chain.request().url().toString())).build()) }
        // Application interceptors run in the order added, so the logged request does not yet
        // carry the headers added below.
        client.addInterceptor(httpLoggingInterceptor)
        client.addInterceptor(headersInterceptor)
        return client.build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(gson: Gson, okHttpClient: OkHttpClient): Retrofit {
        // Annotation paths starting with a slash resolve against this base URL, absolute ones
        // replace it, and the LiveData adapter lets service methods return LiveData while Call
        // methods use Retrofit's built-in adapter.
        return Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(LiveDataCallAdapterFactory())
                .baseUrl("https://api.example")
                .client(okHttpClient)
                .build()
    }

    @Provides
    @Singleton
    fun provideHeadersInterceptor(): Interceptor = Interceptor { chain ->
        val release: String = android.os.Build.VERSION.RELEASE
        val sdkInt: Int = android.os.Build.VERSION.SDK_INT
        val manufacturer: String = android.os.Build.MANUFACTURER
        val brand: String = android.os.Build.BRAND
        val model: String = android.os.Build.MODEL
        val deviceId: String = android.os.Build.ID

        // The locale comes from Preferences on every request, and addHeader appends, so a request
        // already setting one of these names sends both values.
        val request = chain.request().newBuilder()
                .addHeader("User-Agent",
                        "Holo/2.2.3-588b2d1; " +
                                "OS/Android; " +
                                "Version/$release; " +
                                "SdkInt/$sdkInt; " +
                                "Manufacturer/$manufacturer; " +
                                "Brand/$brand; " +
                                "Model/$model; " +
                                "DeviceId/$deviceId; ")
                .addHeader("Accept-Language", Preferences.getInstance().locale)
                .addHeader("Authorization", "Basic ${Base64.encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".toByteArray(), Base64.NO_WRAP)}")
                .build();

        // The proceed result is the lambda's value, so the response returns up the chain
        // unchanged.
        chain.proceed(request);
    }
}
