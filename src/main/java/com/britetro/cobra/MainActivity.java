/*
 * Home screen that builds a horizontal menu row, fills the latest-movies and latest-series rows,
 * and routes menu taps to catalogue screens. A catalogue tap whose AppState list is still empty
 * runs a two-step Volley fetch: first the flat stream list, then the category list. Each category
 * then gets the streams whose subtitle equals its id, a FAVOURITE entry is appended, and
 * MoviesActivity starts with AppState.volumeLevel naming the group. URL pieces built once in
 * onCreate are joined into requestUrl by every loader, so onCreate must run before any request.
 */
package com.britetro.cobra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.britetro.cobra.adapter.MenuAdapter;
import com.britetro.cobra.adapter.MovieAdapter;
import com.britetro.cobra.adapter.MovieGridAdapter;
import com.britetro.cobra.adapter.RequestManager;
import com.britetro.cobra.adapter.SeriesAdapter;
import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.model.ChannelLoader;
import com.britetro.cobra.model.Label;
import com.britetro.cobra.model.ServerInfo;
import com.britetro.cobra.model.Tag;
import com.britetro.cobra.storage.AppState;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements MovieAdapter.MovieItemClickListener, SeriesAdapter.SeriesItemClickListener, MenuAdapter.MenuItemClickListener {

    private RequestQueue requestQueue;
    /**
     * Scratch URL pieces shared by every request builder: each builder overwrites modeParam and
     * one of categoryIdParam or parentParam, then joins them into requestUrl, so a value read
     * later reflects whichever builder ran last.
     */
    private String modeParam;
    private String categoryIdParam;
    /**
     * Activation code read from preferences in onCreate; codeParam, macParam and snParam are the
     * fixed query pieces built from it and from AppState.sessionKey, e.g. "&code=" + activeCode.
     */
    private String activeCode;
    private String codeParam;
    private String macParam;
    private String snParam;
    private String parentParam;
    private String requestUrl;


    /**
     * Overlay shown while catalogue data loads; the category loaders hide it on success and
     * showLoadFailed hides it on network errors.
     */
    LinearLayout loadingPanel;
    private ConstraintLayout mainActivityData;
    private ImageView backgroundImage;
    /**
     * Category lists filled by loadMovieCategories, loadWrestlingCategories, loadTheatreCategories
     * and loadMovieSeriesCategories respectively; each is recreated per reply alongside the
     * AppState list its loader fills.
     */
    private List<Category> categoriesParent1;
    private List<Category> categoriesParent22;
    private List<Category> categoriesParent23;
    private List<Category> categoriesParent91;
    private List<Channel> favouriteGroups = new ArrayList<Channel>();
    /**
     * Movie streams parsed from the movies_list reply; filled only while empty, so every category
     * loader after the first request groups the same streams.
     */
    private List<com.britetro.cobra.model.Favourite> channelStreams = new ArrayList<>();
    MovieGridAdapter cachedMovieGridAdapter = null;
    private List<ServerInfo> menuItems;
    private MenuAdapter menuAdapter;
    private MovieAdapter movieAdapter;

    /**
     * The on-demand request dialog; showRequestDialog assigns it and submitRequest's reply handler
     * dismisses it.
     */
    private AlertDialog progressDialog;
    private List<Category> seriesCategories;
    /**
     * Series entries from the series_list reply, cleared and refilled per reply and grouped into
     * categories by loadSeriesCategoryList.
     */
    private List<com.britetro.cobra.model.Favourite> seriesStreams = new ArrayList<>();
    private SeriesAdapter seriesAdapter;

    /**
     * Sends a GET to the given demand URL and reports the server's reply message in a toast.
     */
    private void submitRequest(String url) {

        // The shared queue is obtained from RequestManager on each submit and kept in requestQueue.
        // The other loaders in this class add to it through RequestManager directly.
        requestQueue = RequestManager.getInstance(this).getRequestQueue();

        // Casting null to JSONObject selects the constructor that takes a request body, here none,
        // for a plain GET.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // Both branches show the reply's message and close the dialog, so a status
                        // of 100 and any other status end the same way. A reply without "status"
                        // or "message" makes getInt or getString throw a JSONException, which is
                        // only logged and leaves the dialog open.
                        if (response.getInt("status") == 100) {

                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        } else {
                            Toast.makeText(getApplicationContext(), response.getString("message"), Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }


                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures are only logged; the dialog stays open so the user can send
                // again or cancel.
                Log.e("App", "Failure", error);
            }
        });

        requestQueue.add(request);


    }

    /**
     * Opens MoviesActivity with volumeLevel 3, the value paired with the parent=22 loader that
     * fills AppState.recentCategories.
     */
    public void openWrestlingCategory() {

        AppState.volumeLevel = 3;
        this.startActivity(new Intent(this, MoviesActivity.class));
    }

    /**
     * Starts the movie-style catalogue chain. type picks the follow-up category request in
     * loadCategoryList: 1 asks for parent=3, 2 for parent=23, 3 for parent=22, 4 for parent=91.
     */
    public void loadMoviesList(final int type) {

        modeParam = "mode=movies_list";
        categoryIdParam = "&catid=all";
        // Pieces are joined with no separator, so modeParam lands directly after AppState.apiUrl;
        // with code ABC and session key K the tail reads
        // mode=movies_list&code=ABC&mac=K&sn=K&catid=all.
        requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + categoryIdParam;

        loadCategoryList(requestUrl, type);
    }

    /**
     * Loads the image into the background view with Picasso; any exception thrown while starting
     * the load is swallowed and the background stays as it was.
     */
    public void loadImage(Context context, String imageUrl) {

        try {
            Picasso.with(context).load(imageUrl).into(backgroundImage);
        } catch (Exception e) {

        }
    }

    @Override
    public void onMovieItemClick(View view,  int position) {

        // position indexes AppState.favouriteItems, the list the latest-movies row is built on;
        // the id must be a decimal integer or Integer.parseInt throws NumberFormatException.
        AppState.selectedCategory = Integer.parseInt(AppState.favouriteItems.get(position).getId());
        this.startActivity(new Intent(this, MovieDetails.class));
    }

    /**
     * First step of the movie-style chain: parses the stream list reply into channelStreams, then
     * requests the movies_cat categories for the parent chosen by type. A network failure at this
     * step goes to showLoadFailed.
     */
    public void loadCategoryList(String url, final int type) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            // Shown again here because the category request that follows ends with
                            // its loader hiding the panel.
                            loadingPanel.setVisibility(View.VISIBLE);
                            //Get movies
                            if (channelStreams.isEmpty()) {
                                // Skipped once channelStreams holds data, so later taps reuse the
                                // first stream list even if the server's list has changed.
                                for (int j = 0; j < response.length(); j++) {
                                    com.britetro.cobra.model.Favourite movie = new com.britetro.cobra.model.Favourite();
                                    // optJSONObject returns null for a non-object element and the
                                    // next line then throws; the outer catch logs it and the chain
                                    // stops with the panel visible.
                                    JSONObject chnObj = response.optJSONObject(j);
                                    movie.setId(chnObj.optString("id"));
                                    movie.setTitle(chnObj.optString("stream_display_name"));
                                    movie.setImage(chnObj.optString("stream_icon"));
                                    // Subtitle carries category_id; the category loaders compare
                                    // it with each category's id to group streams.
                                    movie.setSubtitle(chnObj.optString("category_id"));
                                    movie.setTag(chnObj.optString("year"));
                                    movie.setExtra(chnObj.optString("genre"));

                                    channelStreams.add(movie);
                                }
                            }

                           // load the categories of the parent group picked by type
                           modeParam = "mode=movies_cat";
                           // A type other than 1 to 4 sends no category request, leaving the panel
                           // visible and no screen opened.
                           switch (type) {
                               case 1:
                                   parentParam = "&parent=3";
                                   requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
                                   loadMovieCategories(requestUrl);
                                   break;
                               case 2:
                                   parentParam = "&parent=23";
                                   requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
                                   loadTheatreCategories(requestUrl);
                                   break;
                               case 3:
                                   parentParam = "&parent=22";
                                   requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
                                   loadWrestlingCategories(requestUrl);
                                   break;
                               case 4:
                                   parentParam = "&parent=91";
                                   requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
                                   loadMovieSeriesCategories(requestUrl);
                                   break;
                           }

                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadFailed();
                    }
                }
        );

        // 30-second initial timeout with Volley's default retry count and backoff multiplier; the
        // list and category requests in this class all use the same policy.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Linear scan of installed applications for an exact package name match; the loop runs to the
     * end even after a match, and the result is true if any entry matched.
     */
    public boolean isAppInstalled(String appName) {
        List<ApplicationInfo> installedApps = getPackageManager().getInstalledApplications(0);
        boolean res=false;

        for(ApplicationInfo appInstalled: installedApps){

            if (appInstalled.packageName.equals(appName)){
                res = true;
            }
        }
        return res;

    }

    public void openTheatreCategory() {
        AppState.volumeLevel = 2;
        startActivity(new Intent(this, MoviesActivity.class));
    }

    @Override
    public void onSeriesItemClick(View view, int position) {
        // position indexes AppState.recentFavourites, the list behind the latest-series row; the
        // id must parse as an int.
        AppState.selectedCategory = Integer.parseInt(AppState.recentFavourites.get(position).getId());
        startActivity(new Intent(this, SeriesDetailsActivity.class));
    }

    /**
     * Fetches the latest-series reply, replaces AppState.recentFavourites with its entries and
     * rebinds the row through showLatestSeries.
     */
    public void loadLatestSeries(String url) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            //clear previous request
                            AppState.recentFavourites.clear();
                            // Each entry keeps only id, category_name and category_icon, so the
                            // latest-series row holds categories rather than individual episodes
                            // or streams.
                            for (int j = 0; j < response.length(); j++) {
                                com.britetro.cobra.model.Favourite series = new com.britetro.cobra.model.Favourite();
                                JSONObject chnObj = response.optJSONObject(j);
                                series.setId(chnObj.optString("id"));
                                series.setTitle(chnObj.optString("category_name"));
                                series.setImage(chnObj.optString("category_icon"));

                                AppState.recentFavourites.add(series);
                            }

                            showLatestSeries();
                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // Errors are ignored; the clear above runs only on success, so the row keeps
                    // its previous entries.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    public void openMovieSeriesCategory() {

        AppState.volumeLevel = 4;
        startActivity(new Intent(this, MoviesActivity.class));
    }

    /**
     * Positions follow the ids set in showMenu. For entries 1 to 5, an empty AppState list starts
     * a fetch chain that opens the screen when its last reply is parsed, while a filled list opens
     * the screen at once without a request.
     */
    @Override
    public void onMenuItemClick(View view, int position) {

        switch (position) {
            case 0:

                startActivity(new Intent(this, LiveActivity.class));
                break;

            case 1:
                // AppState.channelCategories is filled by loadMovieCategories after
                // loadMoviesList(1).
                if (AppState.channelCategories.isEmpty()) {
                    loadMoviesList( 1);
                } else {
                    openMovieCategory();
                }
                break;
            case 2:

                // AppState.favouriteCategoryList is filled by loadMovieSeriesCategories through
                // type 4.
                if (AppState.favouriteCategoryList.isEmpty()) {
                    loadMoviesList(4);
                } else {
                    openMovieSeriesCategory();
                }

                break;
            case 3:

                // The series entry uses its own chain, series_list then series, ending in
                // openSeriesCategory.
                if (AppState.filteredCategories.isEmpty()) {
                    loadSeriesListRequest();
                } else {
                    openSeriesCategory();
                }

                break;
            case 4:
                // AppState.searchCategories comes from the parent=23 loader through type 2.
                if (AppState.searchCategories.isEmpty()) {
                    loadMoviesList(2);
                } else {
                    openTheatreCategory();
                }

                break;
            case 5:
                // AppState.recentCategories comes from the parent=22 loader through type 3.
                if (AppState.recentCategories.isEmpty()) {
                    loadMoviesList(3);
                } else {
                    openWrestlingCategory();
                }


                break;
            case 6:
                showRequestDialog();
                break;
            case 7:


                // Prefers the phone YouTube package and falls back to the TV package; the toast
                // appears only when neither is installed.
                if (!isAppInstalled("com.google.android.youtube")) {

                    if (!isAppInstalled("com.google.android.youtube.tv")) {

                        Toast.makeText(this, "Youtube Not installed", Toast.LENGTH_SHORT).show();

                    } else {
                        try {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launch entry; startActivity then throws and the catch prints the
                            // trace.
                            startActivity(getPackageManager().getLaunchIntentForPackage("com.google.android.youtube.tv"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    try {
                        startActivity(getPackageManager().getLaunchIntentForPackage("com.google.android.youtube"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:

                // Settings are reachable only through the stored password.
                showPasswordPrompt();
                break;
        }
    }

    /**
     * Fetches the latest-movies reply, replaces AppState.favouriteItems and rebinds the row;
     * showLatestMovies runs inside this try, so its failures are logged here too.
     */
    public void loadLatestMovies(String url) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            //clear previous request
                            AppState.favouriteItems.clear();
                            //Get movies
                            for (int j = 0; j < response.length(); j++) {
                                com.britetro.cobra.model.Favourite movie = new com.britetro.cobra.model.Favourite();
                                JSONObject chnObj = response.optJSONObject(j);
                                movie.setId(chnObj.optString("id"));
                                movie.setTitle(chnObj.optString("stream_display_name"));
                                movie.setImage(chnObj.optString("stream_icon"));
                                movie.setSubtitle(chnObj.optString("category_id"));

                                AppState.favouriteItems.add(movie);
                            }

                            // An empty reply leaves favouriteItems empty, and the get(0) in
                            // showLatestMovies then throws IndexOutOfBoundsException, which the
                            // catch below logs.
                            showLatestMovies();
                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {

                    // Errors are ignored; favouriteItems keeps its previous entries because it is
                    // cleared only on success.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    public void openMovieCategory() {
        // volumeLevel 1 pairs this route with AppState.channelCategories from the parent=3 loader.
        AppState.volumeLevel = 1;
        startActivity(new Intent(this, MoviesActivity.class));
    }

    /**
     * Builds the parent=3 categories. Year tags and genre labels are filled only while the shared
     * AppState lists are empty, so whichever of the four category loaders answers first sets them
     * for all.
     */
    public void loadMovieCategories(String url) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {

                        //Tags
                        if (AppState.tags.isEmpty()) {
                            // "All" goes first, then each year as its string form; years [2019,
                            // 2020] give All, 2019, 2020. A reply without "years" makes
                            // optJSONArray return null and length() throw, which aborts the whole
                            // reply into the catch.
                            ArrayList<Tag> yearTags = new ArrayList<>();
                            JSONArray tagsArray = response.optJSONArray("years");
                            yearTags.add(new Tag("All"));
                            for (int y = 0; y < tagsArray.length(); y++) {
                                yearTags.add(new Tag(tagsArray.get(y).toString()));
                            }
                            AppState.tags = yearTags;
                        }

                        //Labels
                        if (AppState.labels.isEmpty()) {
                            // Same shape for genres: "All" first, then each genre string in reply
                            // order.
                            ArrayList<Label> genreLabels = new ArrayList<>();
                            JSONArray labelArray = response.optJSONArray("genres");
                            genreLabels.add(new Label("All"));
                            for (int y = 0; y < labelArray.length(); y++) {

                                genreLabels.add(new Label(labelArray.get(y).toString()));
                            }

                            AppState.labels = genreLabels;

                        }

                        JSONArray categoriesArray = response.optJSONArray("cats");

                        categoriesParent1 = new ArrayList<>();
                        AppState.channelCategories.clear();

                        // Groups streams by exact string match of the category id against each
                        // stream's subtitle: with id "12", every stream whose category_id is "12"
                        // joins it. Cost is categories times streams, and a stream whose category
                        // is absent from cats appears in no category.
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            Category itemCategory = new Category();
                            JSONObject categoryObject = categoriesArray.optJSONObject(i);
                            itemCategory.setTitle(categoryObject.optString("category_name"));
                            itemCategory.setImage(categoryObject.optString("category_icon"));

                            //fill streams for each category
                            List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();
                            itemCategory.setId(categoryObject.optString("id"));

                            for (int j = 0; j < channelStreams.size(); j++) {

                                try {
                                    // The inner catch swallows a failure on one stream so the rest
                                    // of the category is still filled.
                                    if (categoryObject.optString("id").equals(channelStreams.get(j).getSubtitle())) {
                                        mergedMedia.add(channelStreams.get(j));
                                    }
                                } catch (Exception e) {
                                }
                            }

                            itemCategory.setChannels(mergedMedia);
                            categoriesParent1.add(itemCategory);

                            // Each reply replaces earlier entries, so a second tap's reply does not
                            // list them twice. The non-empty check in onMenuItemClick then skips
                            // reloading.
                            AppState.channelCategories.add(itemCategory);
                        }

                        //add favourite category
                        Category itemCategory = new Category();
                        // A FAVOURITE category with id "0" and an empty stream list is appended
                        // last, after all server categories.
                        itemCategory.setTitle("FAVOURITE");
                        itemCategory.setId("0");
                        itemCategory.setChannels(new ArrayList<com.britetro.cobra.model.Favourite>());
                        categoriesParent1.add(itemCategory);

                        AppState.channelCategories.add(itemCategory);

                        // The panel is hidden on success, and on a network error by the error
                        // listener with a message. An exception leaves it visible.
                        loadingPanel.setVisibility(View.GONE);
                        // The screen opens only after the AppState list is filled, so the next tap
                        // on this menu entry skips the fetch.
                        openMovieCategory();

                    } catch (Exception e) {
                        // Parse failures are only logged; the panel stays visible and no screen
                        // opens.
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadFailed();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this)
                .addToRequestQueue(jsonObjectRequest);
    }

    public void openSeriesCategory() {
        // volumeLevel 5 pairs this route with AppState.filteredCategories from the series chain.
        AppState.volumeLevel = 5;
        startActivity(new Intent(this, MoviesActivity.class));
    }

    /**
     * Same steps as loadMovieCategories for parent=23, storing categories in
     * AppState.searchCategories and opening through openTheatreCategory.
     */
    public void loadTheatreCategories(String url) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {

                        //Tags
                        if (AppState.tags.isEmpty()) {
                            // Built only when no earlier category reply has set AppState.tags.
                            ArrayList<Tag> yearTags = new ArrayList<>();
                            JSONArray tagsArray = response.optJSONArray("years");
                            yearTags.add(new Tag("All"));
                            for (int y = 0; y < tagsArray.length(); y++) {
                                yearTags.add(new Tag(tagsArray.get(y).toString()));
                            }
                            AppState.tags = yearTags;
                        }

                        //Labels
                        if (AppState.labels.isEmpty()) {
                            ArrayList<Label> genreLabels = new ArrayList<>();
                            JSONArray labelArray = response.optJSONArray("genres");
                            genreLabels.add(new Label("All"));
                            for (int y = 0; y < labelArray.length(); y++) {

                                genreLabels.add(new Label(labelArray.get(y).toString()));
                            }

                            AppState.labels = genreLabels;

                        }

                        // Cleared before parsing, so a repeated reply replaces rather than extends
                        // the list.
                        categoriesParent23 = new ArrayList<>();
                        AppState.searchCategories.clear();
                        JSONArray categoriesArray = response.optJSONArray("cats");
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            Category itemCategory = new Category();
                            JSONObject categoryObject = categoriesArray.optJSONObject(i);
                            itemCategory.setTitle(categoryObject.optString("category_name"));
                            itemCategory.setImage(categoryObject.optString("category_icon"));

                            //fill streams for each category
                            List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();
                            itemCategory.setId(categoryObject.optString("id"));

                            for (int j = 0; j < channelStreams.size(); j++) {

                                try {
                                    if (categoryObject.optString("id").equals(channelStreams.get(j).getSubtitle())) {
                                        mergedMedia.add(channelStreams.get(j));
                                    }
                                } catch (Exception e) {
                                }
                            }

                            itemCategory.setChannels(mergedMedia);
                            categoriesParent23.add(itemCategory);

                            AppState.searchCategories.add(itemCategory);
                        }

                        //add favourite category
                        Category itemCategory = new Category();
                        // Appended after the server categories, with id "0" and no streams.
                        itemCategory.setTitle("FAVOURITE");
                        itemCategory.setId("0");
                        itemCategory.setChannels(new ArrayList<com.britetro.cobra.model.Favourite>());
                        categoriesParent23.add(itemCategory);

                        AppState.searchCategories.add(itemCategory);

                        loadingPanel.setVisibility(View.GONE);
                        openTheatreCategory();

                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadFailed();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this)
                .addToRequestQueue(jsonObjectRequest);
    }

    /** Hides the loading panel after a failed category request and says the load failed. */
    private void showLoadFailed() {
        loadingPanel.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(), R.string.load_failed, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {

        // Shows the overlay and starts both home-row requests, then hides it after 1000 ms whether
        // or not the replies have arrived; each row fills in when its own reply lands.
        loadingPanel.setVisibility(View.VISIBLE);

        loadLatestMoviesRequest();
        loadLatestSeriesRequest();

        // A Handler built without a Looper binds to the calling thread's looper, so this must run
        // on the main thread, as it does from onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingPanel.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Same steps for parent=22, storing into AppState.recentCategories and opening through
     * openWrestlingCategory.
     */
    public void loadWrestlingCategories(String url) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {

                        //Tags
                        if (AppState.tags.isEmpty()) {
                            ArrayList<Tag> yearTags = new ArrayList<>();
                            JSONArray tagsArray = response.optJSONArray("years");
                            yearTags.add(new Tag("All"));
                            for (int y = 0; y < tagsArray.length(); y++) {
                                yearTags.add(new Tag(tagsArray.get(y).toString()));
                            }
                            AppState.tags = yearTags;
                        }

                        //Labels
                        if (AppState.labels.isEmpty()) {
                            ArrayList<Label> genreLabels = new ArrayList<>();
                            JSONArray labelArray = response.optJSONArray("genres");
                            genreLabels.add(new Label("All"));
                            for (int y = 0; y < labelArray.length(); y++) {

                                genreLabels.add(new Label(labelArray.get(y).toString()));
                            }

                            AppState.labels = genreLabels;

                        }

                        // Both lists are reset before parsing; AppState.recentCategories is
                        // cleared in place rather than reassigned.
                        categoriesParent22 = new ArrayList<>();
                        AppState.recentCategories.clear();
                        JSONArray categoriesArray = response.optJSONArray("cats");
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            Category itemCategory = new Category();
                            JSONObject categoryObject = categoriesArray.optJSONObject(i);
                            itemCategory.setTitle(categoryObject.optString("category_name"));
                            itemCategory.setImage(categoryObject.optString("category_icon"));

                            //fill streams for each category
                            List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();
                            itemCategory.setId(categoryObject.optString("id"));

                            for (int j = 0; j < channelStreams.size(); j++) {

                                try {
                                    if (categoryObject.optString("id").equals(channelStreams.get(j).getSubtitle())) {
                                        mergedMedia.add(channelStreams.get(j));
                                    }
                                } catch (Exception e) {
                                }
                            }

                            itemCategory.setChannels(mergedMedia);
                            categoriesParent22.add(itemCategory);

                            AppState.recentCategories.add(itemCategory);
                        }

                        //add favourite category
                        Category itemCategory = new Category();
                        itemCategory.setTitle("FAVOURITE");
                        itemCategory.setId("0");
                        itemCategory.setChannels(new ArrayList<com.britetro.cobra.model.Favourite>());
                        categoriesParent22.add(itemCategory);

                        AppState.recentCategories.add(itemCategory);

                        loadingPanel.setVisibility(View.GONE);
                        openWrestlingCategory();

                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadFailed();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this)
                .addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Binds the latest-series row. The adapter is built once over AppState.recentFavourites; later
     * calls reuse it and only replace the layout manager before reattaching it.
     */
    public void showLatestSeries() {

        if(seriesAdapter == null){

            seriesAdapter = new SeriesAdapter(this, AppState.recentFavourites);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.latest_series);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        seriesAdapter.setListener(this);
        recyclerView.setAdapter(seriesAdapter);

    }

    /**
     * Same steps for parent=91, storing into AppState.favouriteCategoryList and opening through
     * openMovieSeriesCategory.
     */
    public void loadMovieSeriesCategories(String url) {

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                if (response != null) {
                    try {

                        //Tags
                        if (AppState.tags.isEmpty()) {
                            ArrayList<Tag> yearTags = new ArrayList<>();
                            JSONArray tagsArray = response.optJSONArray("years");
                            yearTags.add(new Tag("All"));
                            for (int y = 0; y < tagsArray.length(); y++) {
                                yearTags.add(new Tag(tagsArray.get(y).toString()));
                            }
                            AppState.tags = yearTags;
                        }

                        //Labels
                        if (AppState.labels.isEmpty()) {
                            ArrayList<Label> genreLabels = new ArrayList<>();
                            JSONArray labelArray = response.optJSONArray("genres");
                            genreLabels.add(new Label("All"));
                            for (int y = 0; y < labelArray.length(); y++) {

                                genreLabels.add(new Label(labelArray.get(y).toString()));
                            }

                            AppState.labels = genreLabels;

                        }

                        // Reset before the category loop so a second reply does not append to the
                        // first one's entries.
                        categoriesParent91 = new ArrayList<>();
                        AppState.favouriteCategoryList.clear();
                        JSONArray categoriesArray = response.optJSONArray("cats");
                        for (int i = 0; i < categoriesArray.length(); i++) {
                            Category itemCategory = new Category();
                            JSONObject categoryObject = categoriesArray.optJSONObject(i);
                            itemCategory.setTitle(categoryObject.optString("category_name"));
                            itemCategory.setImage(categoryObject.optString("category_icon"));

                            //fill streams for each category
                            List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();
                            itemCategory.setId(categoryObject.optString("id"));

                            for (int j = 0; j < channelStreams.size(); j++) {

                                try {
                                    if (categoryObject.optString("id").equals(channelStreams.get(j).getSubtitle())) {
                                        mergedMedia.add(channelStreams.get(j));
                                    }
                                } catch (Exception e) {
                                }
                            }

                            itemCategory.setChannels(mergedMedia);
                            categoriesParent91.add(itemCategory);

                            AppState.favouriteCategoryList.add(itemCategory);
                        }

                        //add favourite category
                        Category itemCategory = new Category();
                        itemCategory.setTitle("FAVOURITE");
                        itemCategory.setId("0");
                        itemCategory.setChannels(new ArrayList<com.britetro.cobra.model.Favourite>());
                        categoriesParent91.add(itemCategory);

                        AppState.favouriteCategoryList.add(itemCategory);

                        loadingPanel.setVisibility(View.GONE);
                        openMovieSeriesCategory();

                    } catch (Exception e) {
                        Log.e("App", "Failure", e);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoadFailed();
            }
        });

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this)
                .addToRequestQueue(jsonObjectRequest);
    }

    public void showLatestMovies() {

        // The movie adapter is built whenever cachedMovieGridAdapter is null, and is always bound to
        // AppState.favouriteItems.
        if (cachedMovieGridAdapter == null) {
            movieAdapter = new MovieAdapter(this, AppState.favouriteItems);
        }
        // Rebinds the horizontal latest-movies row each time with a fresh layout manager.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.latest_movies);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        movieAdapter.setListener(this);
        recyclerView.setAdapter(movieAdapter);

        // The background shows the first latest movie's image, so favouriteItems needs at least
        // one entry here.
        loadImage(this, AppState.favouriteItems.get(0).getImage());

    }

    /**
     * First step of the series chain: stores series_list entries, then requests the mode=series
     * category list. Unlike channelStreams, seriesStreams is cleared and refilled on every reply.
     */
    public void loadSeriesList( String url) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            //clear previous request
                            seriesStreams.clear();

                            loadingPanel.setVisibility(View.VISIBLE);
                            for (int j = 0; j < response.length(); j++) {
                                com.britetro.cobra.model.Favourite series = new com.britetro.cobra.model.Favourite();
                                JSONObject chnObj = response.optJSONObject(j);
                                series.setId(chnObj.optString("id"));
                                series.setTitle(chnObj.optString("category_name"));
                                series.setImage(chnObj.optString("category_icon"));
                                // Subtitle carries parent_id, which loadSeriesCategoryList
                                // compares with each category id; tag and extra are fixed to
                                // "All".
                                series.setSubtitle(chnObj.optString("parent_id"));
                                series.setTag("All");
                                series.setExtra("All");


                                seriesStreams.add(series);
                            }

                            modeParam = "mode=series";
                            categoryIdParam = "&catid=all";
                            // Tail example: mode=series&code=ABC&mac=K&sn=K&catid=all.
                            requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + categoryIdParam;

                            loadSeriesCategoryList(requestUrl);

                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadFailed();
                    }
                }
        );

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Dialog for choosing the settings password, opened from onCreate while none is stored.
     */
    public void showPasswordSetup() {

        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_new_password, null);

        final EditText passwordTextView = (EditText) dialogView.findViewById(R.id.password);
        final EditText confirmPasswordTextView = (EditText) dialogView.findViewById(R.id.confirm_password);

        final Button createPasswordButton = (Button) dialogView.findViewById(R.id.createPassword);

        mBuilder.setView(dialogView);
        final AlertDialog dialog = mBuilder.create();

        dialog.show();


        createPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password = passwordTextView.getText().toString();
                String confirmPassword = confirmPasswordTextView.getText().toString();

                // An empty password is ignored and the dialog stays open.
                if(password.isEmpty())
                    return;

                // A mismatch also leaves the dialog open with no message. On a match the password
                // is stored, showHiddenGroups is reset to false, and commit writes synchronously
                // before the dialog closes.
                if(password.equals(confirmPassword)){

                    AppState.editor.putString("password", password);
                    AppState.editor.putBoolean("showHiddenGroups", false);
                    AppState.editor.commit();
                    dialog.dismiss();
                }

            }
        });

    }

    /**
     * Second step of the series chain: each category from the mode=series reply gets the
     * seriesStreams entries whose parent_id equals its id, then FAVOURITE is appended and the
     * series screen opens.
     */
    public void loadSeriesCategoryList(String url) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {


                            // seriesCategories and AppState.filteredCategories are both replaced
                            // on every response.
                            seriesCategories= new ArrayList<>();
                            AppState.filteredCategories.clear();

                            for (int j = 0; j < response.length(); j++) {
                                Category itemCategory = new Category();
                                JSONObject categoryObject = response.optJSONObject(j);
                                itemCategory.setId(categoryObject.optString("id"));
                                itemCategory.setTitle(categoryObject.optString("category_name"));
                                itemCategory.setImage(categoryObject.optString("category_icon"));

                                //fill streams for each category
                                List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();

                                // With category id "7", every seriesStreams entry whose parent_id
                                // is "7" joins it; entries with no matching category appear in no
                                // category.
                                for (int m = 0; m < seriesStreams.size(); m++) {

                                    try {
                                        if (categoryObject.optString("id").equals(seriesStreams.get(m).getSubtitle())) {
                                            mergedMedia.add(seriesStreams.get(m));
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                itemCategory.setChannels(mergedMedia);
                                seriesCategories.add(itemCategory);

                                AppState.filteredCategories.add(itemCategory);
                            }

                            //add favourite category
                            Category itemCategory = new Category();
                            // Appended last with id "0" and an empty list, as in the movie-style
                            // loaders.
                            itemCategory.setTitle("FAVOURITE");
                            itemCategory.setId("0");

                            List<com.britetro.cobra.model.Favourite> mergedMedia = new ArrayList<>();
                            itemCategory.setChannels(mergedMedia);

                            seriesCategories.add(itemCategory);
                            AppState.filteredCategories.add(itemCategory);

                            loadingPanel.setVisibility(View.GONE);

                            openSeriesCategory();

                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showLoadFailed();
                    }
                }
        );

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        RequestManager.getInstance(this).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * Gate to SettingsActivity: the typed text must be non-empty and equal to the stored password.
     */
    public void showPasswordPrompt() {

        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter_password, null);

        final EditText passwordTextView = (EditText) dialogView.findViewById(R.id.password);

        final Button createPasswordButton = (Button) dialogView.findViewById(R.id.createPassword);

        mBuilder.setView(dialogView);
        final AlertDialog dialog = mBuilder.create();

        dialog.show();


        createPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String password = passwordTextView.getText().toString();
                // Falls back to an empty string when no password is stored; since empty input is
                // rejected, nothing opens until a password is set.
                String validPassword = AppState.preferences.getString("password", "");

                if(!password.isEmpty() && password.equals(validPassword)){

                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    MainActivity.this.startActivity(intent);
                    dialog.dismiss();

                }else{
                    // The dialog stays open so the user can try again.
                    Toast.makeText(MainActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                }

            }
        });

    }

    /**
     * Clears AppState.categories and hands the channels URL, the code, mac and sn pieces and the
     * main layout to ChannelLoader, whose refreshChannels does the loading.
     */
    public void loadChannels(){

        AppState.categories.clear();

        modeParam = "mode=channels";
        requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam;

        ChannelLoader channelLoader = new ChannelLoader(this, requestUrl, this.codeParam, this.macParam, this.snParam, this.mainActivityData);
        channelLoader.refreshChannels();

    }
    /**
     * Builds mode=movies_latest with the code, mac, sn pieces and parent=all, and loads the reply
     * into the latest-movies row.
     */
    public void loadLatestMoviesRequest(){

        modeParam = "mode=movies_latest";
        parentParam = "&parent=all";

        requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
        loadLatestMovies(requestUrl);

    }

    /**
     * Same for mode=series_latest, filling the latest-series row.
     */
    public void loadLatestSeriesRequest(){

        modeParam = "mode=series_latest";
        parentParam = "&parent=all";

        requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + parentParam;
        loadLatestSeries(requestUrl);

    }

    /**
     * Builds mode=series_list with catid=all and starts the series chain.
     */
    public void loadSeriesListRequest(){

        modeParam = "mode=series_list";
        categoryIdParam = "&catid=all";

        requestUrl = AppState.apiUrl + modeParam + codeParam + macParam + snParam + categoryIdParam;
        loadSeriesList(requestUrl);

    }

    /**
     * Builds the nine menu entries in display order and binds them to the horizontal menu row.
     */
    public void showMenu(){

        menuItems = new ArrayList<>();

        ServerInfo menuItem = new ServerInfo();
        // Each id equals the item's position, which is the index that onMenuItemClick switches on.
        menuItem.setSummary("0");
        menuItem.setLabel("Live");
        menuItem.setPrimary("menu_live");
        // Each entry carries a label, a name string in primary and a #RRGGBB colour string in
        // secondary.
        menuItem.setSecondary("#0288D1");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("1");
        menuItem.setLabel("Movie");
        menuItem.setPrimary("menu_movies");
        menuItem.setSecondary("#009688");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("2");
        menuItem.setLabel("Movie Series");
        menuItem.setPrimary("menu_movies_series");
        menuItem.setSecondary("#E64A19");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("3");
        menuItem.setLabel("Series");
        menuItem.setPrimary("menu_series");
        menuItem.setSecondary("#FFA000");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("4");
        menuItem.setLabel("Theatre");
        menuItem.setPrimary("menu_theatre");
        menuItem.setSecondary("#C2185B");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("5");
        menuItem.setLabel("Wrestling");
        menuItem.setPrimary("menu_ws");
        menuItem.setSecondary("#3F51B5");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("6");
        menuItem.setLabel("Request Movie");
        menuItem.setPrimary("menu_request");
        menuItem.setSecondary("#0fbcf9");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("7");
        menuItem.setLabel("Youtube");
        menuItem.setPrimary("youtube");
        menuItem.setSecondary("#D32F2F");
        menuItems.add(menuItem);

        menuItem = new ServerInfo();
        menuItem.setSummary("8");
        menuItem.setLabel("Settings");
        menuItem.setPrimary("menu_settings");
        menuItem.setSecondary("#1976D2");
        menuItems.add(menuItem);

        // The adapter is created only once; a later call builds a new menuItems list but does not
        // hand it to the existing adapter.
        if (menuAdapter == null) {
            menuAdapter = new MenuAdapter(this, menuItems);
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.menu_buttons);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        menuAdapter.setListener(this);
        recyclerView.setAdapter(menuAdapter);
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity, so the
        // home screen is kept for when the user returns.
        moveTaskToBack(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are looked up before any loader runs, because the request callbacks and
        // showLoading use loadingPanel and backgroundImage.
        setContentView(R.layout.activity_main);

        loadingPanel = (LinearLayout) findViewById(R.id.loadingPanel);

        mainActivityData = (ConstraintLayout) findViewById(R.id.mainActivityData);
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        activeCode = AppState.preferences.getString("active_code", "");
        // Built once here and appended by every URL builder in this class; mac and sn both carry
        // AppState.sessionKey.
        this.codeParam = "&code=" + activeCode;
        this.macParam = "&mac=" + AppState.sessionKey;
        this.snParam = "&sn=" + AppState.sessionKey;

        String password = AppState.preferences.getString("password", "");

        // With no stored password the setup dialog opens over the home screen, and the menu and
        // rows still load beneath it.
        if(password.length() == 0){
            showPasswordSetup();
        }


        String loadchannels = AppState.preferences.getString("loadchannels", "");

        // The flag is written before loading, so channels load on the first launch only, for as
        // long as the preference persists.
        if(loadchannels.length() == 0){
            AppState.editor.putString("loadchannels", "true");
            AppState.editor.commit();
            loadChannels();
        }


        // showLoading starts the home-row requests and showMenu builds the menu, which can finish
        // before those replies arrive.
        showLoading();
        showMenu();


    }

    /**
     * On-demand request dialog built from the rating layout with the name and rating widgets
     * hidden, leaving only the comment box.
     */
    public void showRequestDialog() {
        final android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.rating_dialog, null);


        Button btnSend = (Button) dialogView.findViewById(R.id.send_btn);
        Button btnCancel = (Button) dialogView.findViewById(R.id.cncl_btn);
        final EditText commentEditText = (EditText) dialogView.findViewById(R.id.comment_editText);
        final EditText nameEditText = (EditText) dialogView.findViewById(R.id.name_editText);
        android.widget.RatingBar ratingBar = (android.widget.RatingBar) dialogView.findViewById(R.id.ratingBar);
        TextView nameTextView = (TextView) dialogView.findViewById(R.id.name_textView);
        TextView commentTitleTextView = (TextView) dialogView.findViewById(R.id.send_comment_title);



        nameEditText.setVisibility(View.GONE);
        nameTextView.setVisibility(View.GONE);
        commentTitleTextView.setText("On Demands, request a Series or Movies");
        ratingBar.setVisibility(View.GONE);

        mBuilder.setView(dialogView);
        // Stored in progressDialog so submitRequest's reply handler can close it.
        progressDialog = mBuilder.create();
        progressDialog.show();

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = null;
                try {
                    // The comment is URL-encoded as UTF-8, so "Star Wars" becomes Star+Wars and
                    // can sit in the title query parameter.
                    comment = URLEncoder.encode(commentEditText.getText().toString(), "UTF-8");
                    URLEncoder.encode(nameEditText.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // An empty comment encodes to an empty string and sends nothing; comment also
                // stays null if encoding throws.
                if (!TextUtils.isEmpty(comment)) {

                    // Rebuilds the same code, mac and sn pieces as onCreate from the current
                    // preferences rather than reading the fields.
                    String activeCode = "&code=" + AppState.preferences.getString("active_code", "");
                    String macAddress = "&mac=" + AppState.sessionKey;
                    String sn = "&sn=" + AppState.sessionKey;

                    String submitUrl = AppState.apiUrl + "mode=demand" + activeCode + macAddress + sn + "&title=" + comment;
                    submitRequest(submitUrl);

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without sending.
                progressDialog.dismiss();
            }
        });
    }
}
