/*
 * Sets the tap listener before the load starts, so rows respond as soon as an adapter arrives. The
 * station list is fetched asynchronously, and the callback fills both the shared static list and
 * the adapter. Until success runs, the list has no adapter and categorieList keeps its previous
 * value, which is null in a fresh process.
 */
package me.lorvavel;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Launcher screen. It loads the stations from the server that R.string.station_server names into
 * categorieList, which RadioListenActivity and MyService index by position, and lists their names.
 * A tap opens the station screen with the position in "mosksjs".
 */
public class MainActivity extends AppCompatActivity {
    /**
     * It is replaced whole on each successful load and never cleared here, so a position stays
     * valid only while the adapter built from this list is shown.
     */
    static List<Radio> categorieList;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, RadioListenActivity.class);
                // Names are added in list order, so the row position is the index into
                // categorieList; tapping the second row passes 1.
                intent.putExtra("mosksjs", position);
                startActivity(intent);
            }
        });
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.station_server))
                .build();
        // Retrofit's Callback form makes onCreate return at once. Success or failure runs later on
        // the main thread, which lets both touch views.
        restAdapter.create(RadioService.class).getlist(new Callback<List<Radio>>() {
            @Override
            public void success(List<Radio> radios, Response response) {
                // This is assigned before the adapter is set, so by the time a row can be tapped,
                // its position already indexes this list.
                categorieList = radios;
                List<String> names = new ArrayList<>();
                for (Radio radio : radios) {
                    names.add(radio.getName());
                }
                list.setAdapter(new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void failure(RetrofitError error) {
                // The list keeps no adapter, and categorieList is left as it was.
                Toast.makeText(MainActivity.this, R.string.server_down, Toast.LENGTH_LONG).show();
            }
        });
    }
}
