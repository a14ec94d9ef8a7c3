/*
 * Shows a category list, year and genre spinners and a poster grid for the category list that
 * AppState.volumeLevel selects when the screen is created. A category tap or a spinner change
 * calls showItems, which refills the items list in place and notifies movieAdapter, which holds
 * that same list. A grid tap passes the item id through AppState.selectedCategory and starts a
 * details screen. A long press flips the item's favourite state in AppState.database and reruns
 * showItems, so the grid and the FAVOURITE category reflect the change at once.
 */
package com.britetro.cobra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.britetro.cobra.adapter.MovieGridAdapter;
import com.britetro.cobra.model.Category;
import com.britetro.cobra.model.Favourite;
import com.britetro.cobra.storage.AppState;

import java.util.ArrayList;
import java.util.List;

/**
 * Browses the categories of the list that AppState.volumeLevel picks, with year and genre
 * filters, and opens the details of the tapped item. A long press adds the item to, or removes it
 * from, the favourites of that volumeLevel, which the FAVOURITE category (id "0") shows.
 */
public class MoviesActivity extends AppCompatActivity {

    private List<Category> categories;
    private Category selectedCategory;
    /**
     * movieAdapter is built on this very list, so showItems must clear and refill it rather than
     * assign a new one; a new list would leave the grid showing the old items.
     */
    private List<Favourite> items = new ArrayList<>();
    private MovieGridAdapter movieAdapter;
    private Spinner yearSpinner, genreSpinner;

    /**
     * 1 Movie, 2 Theatre, 3 Wrestling, 4 Movie Series and 5 Series, as MainActivity sets it.
     */
    private List<Category> getCategories() {
        // Any value outside 1 to 4 falls to filteredCategories, including 5 and 0.
        switch (AppState.volumeLevel) {
            case 1:
                return AppState.channelCategories;
            case 2:
                return AppState.searchCategories;
            case 3:
                return AppState.recentCategories;
            case 4:
                return AppState.favouriteCategoryList;
            default:
                return AppState.filteredCategories;
        }
    }

    /**
     * A filter with no choice yet, or with "All", lets every value through.
     */
    private static boolean matches(Spinner spinner, String value) {
        Object choice = spinner.getSelectedItem();
        // The choice is compared by its toString text, so a selected year "2019" keeps an item
        // whose tag is "2019". An item whose tag is null fails every choice except "All" or no
        // choice.
        return choice == null || choice.toString().equals("All") || choice.toString().equals(value);
    }

    /**
     * Does nothing while no category is selected, as when the category list is empty, so a spinner
     * callback at that point leaves the grid as it is.
     */
    public void showItems() {
        if (selectedCategory == null)
            return;

        // The FAVOURITE category is read from the database on every call, so a long-press toggle
        // shows up here without reloading the category. Other categories use the channel list the
        // Category already holds.
        List<Favourite> source = selectedCategory.getId().equals("0")
                ? AppState.database.getFavouritesByType(AppState.volumeLevel)
                : selectedCategory.getChannels();

        // Clearing first keeps repeated calls from piling up duplicates.
        items.clear();
        for (Favourite item : source) {
            // Both filters must pass. With year "All" and genre "Drama", only items whose extra is
            // "Drama" stay.
            if (matches(yearSpinner, item.getTag()) && matches(genreSpinner, item.getExtra())) {
                items.add(item);
            }
        }
        movieAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        // The list is picked only here, so a later change to volumeLevel does not switch the
        // categories of a screen that is already open.
        categories = getCategories();

        ListView categoriesList = (ListView) findViewById(R.id.categories_list);
        yearSpinner = (Spinner) findViewById(R.id.year_spinner);
        genreSpinner = (Spinner) findViewById(R.id.genre_spinner);
        GridView moviesGrid = (GridView) findViewById(R.id.movies_grid);

        categoriesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
        yearSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AppState.tags));
        genreSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, AppState.labels));
        movieAdapter = new MovieGridAdapter(this, items);
        moviesGrid.setAdapter(movieAdapter);

        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categories directly because the list's adapter was built on
                // that same list.
                selectedCategory = categories.get(position);
                showItems();
            }
        });

        // Both spinners share one listener, so either change reruns showItems with the current
        // choices of both. Clearing a choice does nothing, leaving the grid as it was.
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        yearSpinner.setOnItemSelectedListener(filterListener);
        genreSpinner.setOnItemSelectedListener(filterListener);

        moviesGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is passed through AppState rather than the intent. An id that is not an
                // integer makes Integer.parseInt throw NumberFormatException.
                AppState.selectedCategory = Integer.parseInt(items.get(position).getId());
                // Only volumeLevel 5 opens SeriesDetailsActivity; every other value opens
                // MovieDetails.
                Class<?> details = AppState.volumeLevel == 5 ? SeriesDetailsActivity.class : MovieDetails.class;
                startActivity(new Intent(MoviesActivity.this, details));
            }
        });

        moviesGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Favourite item = items.get(position);
                // The item's state is checked first so the same press removes a favourite or adds
                // it. Returning true consumes the press, so no click follows it.
                if (AppState.database.isFavourite(item, AppState.volumeLevel)) {
                    AppState.database.deleteFavourite(item, AppState.volumeLevel);
                } else {
                    AppState.database.insertFavourite(item, AppState.volumeLevel);
                }
                showItems();
                return true;
            }
        });

        // The first category is preselected so the grid is filled on open. An empty list leaves
        // selectedCategory null.
        if (!categories.isEmpty()) {
            selectedCategory = categories.get(0);
            showItems();
        }
    }
}
