/*
 * Retrofit interface that POSTs to /radio.php and delivers the station list to a callback
 * asynchronously.
 */
package me.lorvavel;

import java.util.List;

import retrofit.Callback;
import retrofit.http.POST;

public interface RadioService {
    @POST("/radio.php")
    void getlist(Callback<List<Radio>> cb);
}
