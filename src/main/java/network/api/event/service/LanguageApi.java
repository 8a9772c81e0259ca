package network.api.event.service;

import com.belmeto.lookntell.event.EventResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The event server's list of banner events in one language ("en", "ko").
 */
public interface LanguageApi {

    @GET("event/list")
    Call<EventResponse> getEvents(@Query("lang") String lang);
}
