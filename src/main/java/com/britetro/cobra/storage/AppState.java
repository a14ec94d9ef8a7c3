/*
 * Process-wide static state shared by the whole app: preferences and their editor, the API base
 * URL, user, device and session identifiers, the open DatabaseHelper, paging and selection
 * indices, and several category, label, tag and favourite lists. Only the URL and the empty lists
 * get initial values. database, userId and deviceKey must therefore be assigned before any code
 * that reads them runs.
 */
package com.britetro.cobra.storage;

import android.content.SharedPreferences;

import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.model.Favourite;
import com.britetro.cobra.model.Label;
import com.britetro.cobra.model.Tag;

import java.util.ArrayList;
import java.util.List;

public class AppState {



    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    public static String apiUrl="http://www.media-api.example/v3/api.php?";
    /**
     * DatabaseHelper copies these into static final fields when its class first loads. They must
     * be set before that happens, and later changes are not seen there.
     */
    public static String userId, deviceKey;

    public  static ArrayList<Category> categories = new ArrayList<Category>();
    public static DatabaseHelper database;
    public static int currentPage=1,currentLevel=1,volumeLevel;
    public static  ArrayList<Category> channelCategories = new ArrayList<Category>();
    public static int selectedIndex;
    public static int selectedCategory;

    public static ArrayList<Category> filteredCategories =new ArrayList<>();
    public static ArrayList<Category> searchCategories =new ArrayList<>();
    public static ArrayList<Category> recentCategories =new ArrayList<>();
    public static ArrayList<Category> favouriteCategoryList =new ArrayList<>();
    public static ArrayList<Label> labels = new ArrayList<Label>();
    public static ArrayList<Tag> tags = new ArrayList<Tag>();

    public static List<Favourite> favouriteItems =new ArrayList<>();
    public static List<Favourite> recentFavourites =new ArrayList<>();

    public static String sessionKey;


    /**
     * Reads every channel row on each call and returns a new list, so database must be assigned
     * first.
     */
    public static List<Channel> getChannels() {
        return database.getAllChannels();
    }


}
