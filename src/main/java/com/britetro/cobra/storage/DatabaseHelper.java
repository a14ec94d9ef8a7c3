/*
 * Wraps a SQLite database with four tables: channels, categories, favourite categories, and
 * favourites. The favourites table has an integer type column that separates kinds of entry, and
 * channel favourites use type 0. The constructor opens one writable connection that every query
 * and insert shares. Reads walk a cursor row by row into new model objects. Writes are plain
 * inserts with no keys, so an id can appear many times and deletes remove every matching row.
 */
package com.britetro.cobra.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Channel;
import com.britetro.cobra.model.Favourite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Both values are copied from AppState once, when this class is first initialised. The helper
     * opens the database named by databaseName, while databasePath is used only for the file set
     * up in the constructor.
     */
    public static final String databasePath=AppState.deviceKey;
    public static final String databaseName =AppState.userId;

    /**
     * Opened once in the constructor and used by every method below; nothing here closes it.
     */
    private SQLiteDatabase database;
    private Context context;


    public DatabaseHelper(Context context) {
        // Version 1 is passed, so onUpgrade runs only if this number is raised.
        super(context, databaseName, null, 1);

        // Make sure the database file exists before the helper opens it
        try {

            // A missing file at databasePath is created empty, then opened and closed once as a
            // database. Any failure here, including a null path making File throw, is logged and
            // construction goes on.
            File file =new File(databasePath);

            if(!file.exists()){
                file.createNewFile();
            }

            if (file.exists() && ! file.isDirectory())
            {
                SQLiteDatabase.openOrCreateDatabase(databasePath, null).close();

            }


        } catch (SQLiteException e) {
            Log.d("Exception:%s", e.getMessage());
        } catch (Exception e)
        {
            Log.d("Exception:%s", e.getMessage());
        }

        // getWritableDatabase creates the database if needed and calls onCreate on first creation,
        // so the tables exist before any method below runs.
        database =this.getWritableDatabase();
        this.context = context;
    }



    public ArrayList<Channel> getAllChannels() {
        // The table name contains a Unicode escape. It must match the name used in onCreate, the
        // inserts, clearChannels and onUpgrade exactly, or the query looks for a table that does
        // not exist.
        String queryString="select * from table\u0640channels";
        Cursor cursor = database.rawQuery(queryString,null);
        // The loop reads getCount rows, moving forward after each. An empty table gives a count of
        // zero and an empty list, and alias stays null because it is not a column.
        cursor.moveToFirst();
        ArrayList<Channel> channelList =new ArrayList<Channel>();

        for (int i=0;i<cursor.getCount();i++)
        {

            Channel channel =new Channel();
            channel.setId(cursor.getString(cursor.getColumnIndex("id")));
            channel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            channel.setImage(cursor.getString(cursor.getColumnIndex("image")));
            channel.setCatId(cursor.getString(cursor.getColumnIndex("catId")));
            channel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            channelList.add(channel);
            cursor.moveToNext();

        }
        cursor.close();
        return channelList;

    }


    public ArrayList<Favourite> getFavouritesByType(int type) {
        // The int is placed in quotes, but the column has integer affinity, so SQLite converts the
        // text before comparing. For example, type 1 gives where type = '1' and matches rows
        // stored with 1. Only id, title, image and url are copied into each Favourite.
        String queryString="select * from table_channels_favourite where type = '"+type+"'";
        Cursor cursor = database.rawQuery(queryString,null);
        cursor.moveToFirst();
        ArrayList<Favourite> favouriteList =new ArrayList<Favourite>();

        for (int i=0;i<cursor.getCount();i++)
        {

            Favourite favourite =new Favourite();
            favourite.setId(cursor.getString(cursor.getColumnIndex("id")));
            favourite.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            favourite.setImage(cursor.getString(cursor.getColumnIndex("image")));
            favourite.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            favouriteList.add(favourite);
            cursor.moveToNext();

        }
        cursor.close();
        return favouriteList;

    }


    public ArrayList<Channel> getChannelsByCategory(String catId) {
        String queryString="select * from table\u0640channels where catId =?";
        // catId is bound as a parameter, so matching is exact string equality on what
        // insertChannel wrote. A null catId becomes the text "null" through String.valueOf.
        Cursor cursor = database.rawQuery(queryString,new String[]{String.valueOf(catId)});
        cursor.moveToFirst();
        ArrayList<Channel> channelList =new ArrayList<Channel>();

        for (int i=0;i<cursor.getCount();i++)
        {

            Channel channel =new Channel();
            channel.setId(cursor.getString(cursor.getColumnIndex("id")));
            channel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            channel.setImage(cursor.getString(cursor.getColumnIndex("image")));
            channel.setCatId(cursor.getString(cursor.getColumnIndex("catId")));
            channel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            channelList.add(channel);
            cursor.moveToNext();

        }

        cursor.close();
        return channelList;

    }



    /**
     * Each call adds a row even when the id is already present, because the table has no key.
     */
    public void insertCategory(Category category) {
        ContentValues contentValues =new ContentValues();
        contentValues.put("id",category.getId());
        contentValues.put("title",category.getTitle());
        contentValues.put("image",category.getImage());
        database.insert("table\u0640categories",null,contentValues);
    }

    /**
     * type chooses the kind of favourite. A Favourite saved with 0 is also returned by
     * getFavouriteChannels and isFavouriteChannel, since insertFavouriteChannel uses 0 too.
     */
    public void insertFavourite(Favourite favourite,int type) {
        ContentValues contentValues =new ContentValues();
        contentValues.put("id",favourite.getId());
        contentValues.put("title",favourite.getTitle());
        contentValues.put("url",favourite.getUrl());
        contentValues.put("image",favourite.getImage());
        contentValues.put("type",type);
        database.insert("table_channels_favourite",null,contentValues);
    }

    public void insertChannel(Channel channel) {
        ContentValues contentValues =new ContentValues();
        contentValues.put("id",channel.getId());
        contentValues.put("title",channel.getTitle());
        contentValues.put("image",channel.getImage());
        contentValues.put("catId",channel.getCatId());
        contentValues.put("url",channel.getUrl());
        database.insert("table\u0640channels",null,contentValues);
    }

    /**
     * Inserts one row per element in list order, each as its own statement, so a failure partway
     * leaves the earlier rows stored; an empty list writes nothing.
     */
    public void insertChannels(List<Channel> channels) {


        for (int i=0;i<channels.size();i++)
        {
            Channel channel = channels.get(i);
            insertChannel(channel);
        }

    }


    /**
     * Reads the type 0 favourites as Channel objects. The favourites table has no catId column, so
     * catId stays null on each.
     */
    public ArrayList<Channel> getFavouriteChannels() {
        String queryString="select * from table_channels_favourite where type ='0'";
        Cursor cursor = database.rawQuery(queryString,null);
        cursor.moveToFirst();
        ArrayList<Channel> channels =new ArrayList<Channel>();

        for (int i=0;i<cursor.getCount();i++)
        {

            Channel channel =new Channel();
            channel.setId(cursor.getString(cursor.getColumnIndex("id")));
            channel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            channel.setImage(cursor.getString(cursor.getColumnIndex("image")));
            channel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            channels.add(channel);
            cursor.moveToNext();

        }
        cursor.close();
        return channels;

    }


    public ArrayList<Channel> searchChannels(String keyword) {
        String queryString="select * from table\u0640channels where title LIKE ?";
        // The keyword is wrapped in % on both sides, so it matches anywhere in the title. "news"
        // matches "World News HD" because SQLite's LIKE ignores ASCII case. A % or _ inside the
        // keyword also acts as a wildcard, and an empty keyword matches every row with a non-null
        // title.
        Cursor cursor = database.rawQuery(queryString,new String[]{"%"+keyword+"%"});
        cursor.moveToFirst();
        ArrayList<Channel> channels =new ArrayList<Channel>();

        for (int i=0;i<cursor.getCount();i++)
        {

            Channel channel =new Channel();
            channel.setId(cursor.getString(cursor.getColumnIndex("id")));
            channel.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            channel.setImage(cursor.getString(cursor.getColumnIndex("image")));
            channel.setCatId(cursor.getString(cursor.getColumnIndex("catId")));
            channel.setUrl(cursor.getString(cursor.getColumnIndex("url")));
            channels.add(channel);
            cursor.moveToNext();

        }
        cursor.close();
        return channels;

    }


    /**
     * With no key on the table, saving the same category twice leaves two rows;
     * isFavouriteCategory and deleteFavouriteCategory both match on id only.
     */
    public void insertFavouriteCategory(Category category) {
        ContentValues contentValues =new ContentValues();
        contentValues.put("id",category.getId());
        contentValues.put("title",category.getTitle());
        contentValues.put("image",category.getImage());
        database.insert("table_categories_favourite",null,contentValues);
    }

    /**
     * Stored with type 0, the value the other channel-favourite methods filter on.
     */
    public void insertFavouriteChannel(Channel channel) {
        ContentValues contentValues =new ContentValues();
        contentValues.put("id",channel.getId());
        contentValues.put("title",channel.getTitle());
        contentValues.put("url",channel.getUrl());
        contentValues.put("image",channel.getImage());
        contentValues.put("type",0);
        database.insert("table_channels_favourite",null,contentValues);
    }

    public boolean isFavourite(Favourite favourite, int type) {
        // Returns true when at least one row has this id and type. The id goes through
        // String.valueOf, so a null id is looked up as the text "null".
        String queryStr="select * from table_channels_favourite where id = ? and type = '"+type+"'";
        Cursor cur = database.rawQuery(queryStr, new String[]{String.valueOf(favourite.getId())});
        boolean val =false;
        cur.moveToFirst();
        if(cur.getCount()>0)
            val =true;

        cur.close();
        return val;

    }


    public ArrayList<Category> getCategories() {
        String queryString="select * from table\u0640categories";
        Cursor cur = database.rawQuery(queryString,null);
        cur.moveToFirst();
        ArrayList<Category> categories =new ArrayList<Category>();

        for (int i=0;i<cur.getCount();i++)
        {

            Category category =new Category();
            category.setId(cur.getString(cur.getColumnIndex("id")));
            category.setTitle(cur.getString(cur.getColumnIndex("title")));
            category.setImage(cur.getString(cur.getColumnIndex("image")));
            categories.add(category);
            cur.moveToNext();

        }
        cur.close();
        return categories;

    }

    public void deleteFavouriteCategory(Category category) {
        try {
            // Removes every row with this id, so duplicates from repeated inserts go too. Any
            // error is caught and dropped, and the caller cannot tell whether a row was deleted.
            database.delete("table_categories_favourite", "id=?",
                    new String[]{category.getId()});
        } catch (Exception ex) {

        }
    }

    public void deleteFavourite(Favourite favourite, int type) {
        try {
            // The id is bound while type is appended as a number: type 2 gives the clause id=?and
            // type=2, which SQLite accepts because ? ends its own token.
            database.delete("table_channels_favourite", "id=?and type="+type,
                    new String[]{favourite.getId()});
        } catch (Exception ex) {

        }
    }

    public void deleteFavouriteChannel(Channel channel) {
        try {
            database.delete("table_channels_favourite", "id=?and type=0",
                    new String[]{channel.getId()});
        } catch (Exception ex) {

        }
    }

    /**
     * Returns only the id of each favourite category, in cursor order and with duplicates kept.
     */
    public ArrayList<String> getFavouriteCategoryIds() {
        String queryString="select * from table_categories_favourite";
        Cursor cur = database.rawQuery(queryString,null);
        cur.moveToFirst();
        ArrayList<String> categories =new ArrayList<String>();

        for (int i=0;i<cur.getCount();i++)
        {
            categories.add(cur.getString(cur.getColumnIndex("id")));
            cur.moveToNext();

        }
        cur.close();
        return categories;

    }


    public boolean isFavouriteCategory(Category category) {
        String queryStr="select * from table_categories_favourite where id = ?";
        Cursor cur = database.rawQuery(queryStr, new String[]{String.valueOf(category.getId())});
        boolean val =false;
        cur.moveToFirst();
        if(cur.getCount()>0)
            val =true;

        cur.close();
        return val;

    }

    public boolean isFavouriteChannel(Channel channel) {
        // Same test as isFavourite with type fixed at 0, taking a Channel instead of a Favourite.
        String queryStr="select * from table_channels_favourite where id = ? and type = '0'";
        Cursor cur = database.rawQuery(queryStr, new String[]{String.valueOf(channel.getId())});
        boolean val =false;
        cur.moveToFirst();
        if(cur.getCount()>0)
            val =true;

        cur.close();
        return val;

    }




    /**
     * Empties the channel and category tables and leaves both favourites tables untouched. The two
     * deletes run separately, so if the second fails the first has still taken effect, and the
     * error is only logged.
     */
    public void clearChannels() {
        try
        {
            database.execSQL("delete from table\u0640channels");
            database.execSQL("delete from table\u0640categories");
        }catch (Exception e)
        {
            Log.d("clean db",e.getMessage());

        }

    }


    /**
     * Runs once, when getWritableDatabase first creates the database, and again from onUpgrade
     * after the drops; IF NOT EXISTS keeps a second call harmless. No column is declared a key,
     * which is why inserts can repeat ids.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        db.execSQL(
                "CREATE TABLE IF NOT EXISTS table_channels_favourite(id varchar(100), title varchar(200), image varchar(1024), url varchar(1024), type integer);"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS table_categories_favourite(id varchar(100),title varchar(200),image varchar(1024));"
        );


        db.execSQL(
                "CREATE TABLE IF NOT EXISTS table\u0640categories(id varchar(100),title varchar(200),image varchar(1024));"
        );



        db.execSQL(
                "CREATE TABLE IF NOT EXISTS table\u0640channels(id varchar(100),title varchar(200),image varchar(1024), catId varchar(200), url varchar(300));"
        );





    }

    /**
     * Drops all four tables, favourites included, and recreates them empty. Any version change
     * therefore clears saved favourites as well as channel data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        db.execSQL("DROP TABLE IF EXISTS table_channels_favourite");
        db.execSQL("DROP TABLE IF EXISTS table\u0640categories");
        db.execSQL("DROP TABLE IF EXISTS table_categories_favourite");
        db.execSQL("DROP TABLE IF EXISTS table\u0640channels");
        onCreate(db);

    }


}
