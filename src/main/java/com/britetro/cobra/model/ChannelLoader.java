/*
 * Fetches the channel list as a JSON array, turns each entry into a Channel and writes the whole
 * batch to AppState.database. It then chains a second request for the category list and stores
 * those categories one by one. A spinner that cannot be cancelled is shown when the chain starts
 * and is dismissed when the category step finishes or when either request or its parsing fails.
 * Both requests go through the shared RequestManager queue and their listeners run later, so
 * loadChannels returns before anything is stored. refreshChannels empties the channel and category
 * tables, then restarts the chain after a one-second delay.
 */
package com.britetro.cobra.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.britetro.cobra.R;
import com.britetro.cobra.adapter.RequestManager;
import com.britetro.cobra.storage.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public  class ChannelLoader {

    /**
     * Reused across loads: each channel response clears it first, so it holds only the latest
     * batch.
     */
    private List<Channel> channels = new ArrayList<>();
    /**
     * The session, device and key parts are appended exactly as given, with no separators added
     * between them.
     */
    private String baseUrl,sessionParam,deviceParam,keyParam,url,query;
    private Context context;
    /**
     * Set by loadChannels and dismissed by every listener of both requests, so loadCategories
     * relies on loadChannels having created it first.
     */
    ProgressDialog progressDialog;



    public ChannelLoader(Context context, String baseUrl, String sessionParam, String deviceParam, String keyParam, View rootView)
    {
        this.baseUrl=baseUrl;
        this.sessionParam=sessionParam;
        this.deviceParam=deviceParam;
        this.keyParam=keyParam;
        this.context=context;

    }

    /**
     * Shows the spinner at once and returns it; setCancelable(false) stops the back key from
     * closing it, so the caller owns dismissing it.
     */
    public ProgressDialog createProgressDialog(Context context,String msg){
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }


    public void loadChannels(){

        String msg = context.getResources().getString(R.string.loading_channels);
        progressDialog =createProgressDialog(context,msg);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(baseUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        // Any failure in parsing or storing lands in the catch below, which closes
                        // the dialog and skips the category request.
                        try {
                            channels.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {


                                Channel channel = new Channel();
                                // optJSONObject returns null for an entry that is not an object,
                                // so the next call throws; because the insert comes after the
                                // loop, none of that batch is stored.
                                JSONObject object = jsonArray.optJSONObject(i);

                                // optString returns an empty string for a missing key, so absent
                                // fields are stored as "" rather than null.
                                channel.setId(object.optString("id"));
                                channel.setAlias(object.optString("view_order"));
                                channel.setTitle(object.optString("stream_display_name"));
                                channel.setImage(object.optString("stream_icon"));
                                channel.setUrl(object.optString("stream_url"));
                                channel.setCatId(object.optString("category_id"));
                                channels.add(channel);

                            }

                            // Rows are plain inserts with no key, so loading again without
                            // clearing the table first adds every channel a second time;
                            // refreshChannels clears it before reloading.
                            AppState.database.insertChannels(channels);
                            // Once the channels are stored, fetch the category list
                            query="mode=packages";
                            // With the query "mode=packages", the URL is apiUrl, then the query,
                            // then the session, device and key strings in that order.
                            url=AppState.apiUrl+query+sessionParam+deviceParam+keyParam;
                            // Categories are requested only after the channels are stored, so the
                            // dialog stays up through both steps.
                            loadCategories(url);

                        }catch (Exception e)
                        {
                            Log.e("App","Failure", e);
                            progressDialog.dismiss();

                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a failed channel request nothing is stored and the category request
                        // is never made.
                        progressDialog.dismiss();

                    }
                });


        // 30000 ms initial timeout, with Volley's default retry count and backoff multiplier
        // applied to each retry.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);

    }

    public void loadCategories(String url) {

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {

                        try {

                            // A FAVOURITE category with id "0" is written before the server's
                            // categories on every successful response.
                            Category category = new Category();
                            category.setTitle("FAVOURITE");
                            category.setId("0");

                            AppState.database.insertCategory(category);


                            for (int i = 0; i < jsonArray.length(); i++) {

                                Category cat = new Category();


                                JSONObject object = jsonArray.optJSONObject(i);
                                cat.setTitle(object.optString("category_name"));
                                cat.setImage(object.optString("category_icon"));
                                cat.setId(object.optString("id"));
                                // Each category is inserted as soon as it is read, unlike
                                // channels, so a failure partway through leaves the earlier
                                // categories stored.
                                AppState.database.insertCategory(cat);



                            }



                            progressDialog.dismiss();





                        } catch (Exception e) {
                            Log.e("App", "Failure", e);
                            progressDialog.dismiss();

                        }

                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();


                    }
                });

        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));




        RequestManager.getInstance(context).addToRequestQueue(jsonArrayRequest);

    }

    /**
     * clearChannels deletes both channels and categories; otherwise a reload would duplicate rows,
     * including the FAVOURITE entry.
     */
    public void refreshChannels() {
        AppState.database.clearChannels();
        // A Handler built with no arguments binds to the calling thread's Looper, so this must run
        // on a thread that has one, such as the main thread; loadChannels then runs on that thread
        // after 1000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChannels();
            }
        }, 1000);

    }

}
