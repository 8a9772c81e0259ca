package network.api.event.service;

import android.os.Handler;
import android.os.Looper;

import com.belmeto.lookntell.LooknTellApp;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit for the event server. Its address is the setting "event_server_url"; while that is
 * unset, a reserved .example host stands in, so the event request fails and the banner stays
 * empty.
 */
public class ApiClient {

    public static final String KEY_EVENT_SERVER_URL = "event_server_url";

    private static final String UNSET_EVENT_SERVER_URL = "http://events.example/";

    public static Retrofit getRetrofit() {
        String baseUrl = LooknTellApp.getPrefStore().getString(KEY_EVENT_SERVER_URL);
        if (baseUrl.isEmpty())
            baseUrl = UNSET_EVENT_SERVER_URL;

        // Answers are handed to the main thread, where the callbacks fill the views.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build();
    }
}
