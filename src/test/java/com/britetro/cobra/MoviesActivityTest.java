/*
 * Tests the browse screen that menu tiles open: each movie tile's level and category list, year
 * and genre filters, the favourite toggle, and the series variant. openFromTile taps a tile on a
 * started home screen, waits for the started intent and builds the browse activity from it, since
 * Robolectric only records started intents. Helpers read the grid's adapter rather than its
 * children, so items count even when not laid out, and select idles the main looper so spinner
 * callbacks run before the grid is read.
 */
package com.britetro.cobra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.britetro.cobra.model.Favourite;
import com.britetro.cobra.storage.AppState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MoviesActivityTest extends AppTestBase {

    /** Taps a menu tile and returns the browse screen it opens. */
    private static MoviesActivity openFromTile(MainActivity main, int position) {
        ((RecyclerView) main.findViewById(R.id.menu_buttons)).getChildAt(position).performClick();
        // A one-slot array lets the lambda keep the intent it found; the wait ends on the first
        // non-null intent.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted(main)) != null);
        assertEquals(MoviesActivity.class.getName(), className(started[0]));
        return Robolectric.buildActivity(MoviesActivity.class, started[0]).setup().get();
    }

    private static List<String> shownIds(MoviesActivity movies) {
        GridView grid = movies.findViewById(R.id.movies_grid);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((Favourite) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static void select(Spinner spinner, String text) {
        // Selects every matching item; with one match per text that is the item, and a text with
        // no match leaves the selection unchanged.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(text)) {
                spinner.setSelection(i);
            }
        }
        // Spinner selection is reported through a posted callback, so the looper is idled before
        // the filter is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ListView list, int position) {
        // Builds a fresh row view because the list may not have that child laid out; the id passed
        // is the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void eachMovieTileOpensTheBrowseScreenOnItsOwnList() throws Exception {
        MainActivity main = start(MainActivity.class);
        // Each row is tile, expected AppState.volumeLevel and the parent id for movies_cat, e.g.
        // tile 2 must set level 4 and list the categories of parent 91.
        int[][] tileLevelParent = {{1, 1, 3}, {2, 4, 91}, {4, 2, 23}, {5, 3, 22}};
        for (int[] expected : tileLevelParent) {
            MoviesActivity movies = openFromTile(main, expected[0]);
            assertEquals(expected[1], AppState.volumeLevel);
            JSONArray cats = new JSONObject(get("mode=movies_cat&parent=" + expected[2])).getJSONArray("cats");
            ListView categories = movies.findViewById(R.id.categories_list);
            // The list is the server categories with FAVOURITE appended last, e.g. 3 categories
            // give 4 rows with FAVOURITE at index 3.
            assertEquals(cats.length() + 1, categories.getAdapter().getCount());
            assertEquals(cats.getJSONObject(0).getString("category_name"), categories.getAdapter().getItem(0).toString());
            assertEquals("FAVOURITE", categories.getAdapter().getItem(cats.length()).toString());
        }
    }

    @Test
    public void browseFiltersByYearAndGenreKeepsFavouritesAndOpensDetails() throws Exception {
        MoviesActivity movies = openFromTile(start(MainActivity.class), 1);
        JSONArray all = new JSONArray(get("mode=movies_list&catid=31"));
        // Tile 1 opens on category 31, shown in full while both filters are at All.
        assertEquals(all.length(), shownIds(movies).size());

        Spinner years = movies.findViewById(R.id.year_spinner);
        Spinner genres = movies.findViewById(R.id.genre_spinner);
        select(years, "2020");
        // Filters combine: year 2020 keeps 1002 and 1003, adding Drama keeps 1002, and clearing
        // the year keeps the Drama movies 1001 and 1002.
        assertEquals(List.of("1002", "1003"), shownIds(movies));
        select(genres, "Drama");
        assertEquals(List.of("1002"), shownIds(movies));
        select(years, "All");
        assertEquals(List.of("1001", "1002"), shownIds(movies));
        select(genres, "All");
        assertEquals(all.length(), shownIds(movies).size());

        GridView grid = movies.findViewById(R.id.movies_grid);
        ListView categories = movies.findViewById(R.id.categories_list);
        int favouriteRow = categories.getAdapter().getCount() - 1;
        View firstCell = grid.getAdapter().getView(0, null, grid);
        // A long-press marks movie 1001 as a favourite, shown by the chnl_fav icon on a freshly
        // built cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, firstCell, 0, 0);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.chnl_fav).getVisibility());
        click(categories, favouriteRow);
        assertEquals(List.of("1001"), shownIds(movies));
        // A second long-press inside the favourite view removes it, leaving that view empty.
        grid.getOnItemLongClickListener().onItemLongClick(grid, firstCell, 0, 0);
        assertTrue(shownIds(movies).isEmpty());

        // Selects the second category; the clicked position, not the reused view, chooses the
        // movie.
        click(categories, 1);
        grid.performItemClick(firstCell, 1, 1);
        assertEquals(MovieDetails.class.getName(), className(nextStarted(movies)));
        assertEquals(Integer.parseInt(shownIds(movies).get(1)), AppState.selectedCategory);
    }

    @Test
    public void seriesTileBrowsesSeriesGroupsAndOpensSeriesDetails() throws Exception {
        MoviesActivity series = openFromTile(start(MainActivity.class), 3);
        // Tile 3 sets level 5 and lists series groups from the series query, with the first
        // group's series in the grid.
        assertEquals(5, AppState.volumeLevel);
        JSONArray groups = new JSONArray(get("mode=series&catid=all"));
        JSONArray inFirstGroup = new JSONArray(get("mode=series_list&catid=" + groups.getJSONObject(0).getString("id")));
        assertEquals(groups.getJSONObject(0).getString("category_name"),
                ((ListView) series.findViewById(R.id.categories_list)).getAdapter().getItem(0).toString());
        assertEquals(inFirstGroup.length(), shownIds(series).size());

        GridView grid = series.findViewById(R.id.movies_grid);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(SeriesDetailsActivity.class.getName(), className(nextStarted(series)));
        assertEquals(Integer.parseInt(shownIds(series).get(0)), AppState.selectedCategory);
    }
}
