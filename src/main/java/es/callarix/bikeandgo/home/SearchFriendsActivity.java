/*
 * Lists users in a pull-to-refresh list, page by page, through a single loader with id 0 that is
 * restarted with a fresh bundle for each request. When launched with a user_email, user_fb_id or
 * user_tw_id extra, it hides the search bar and queries with the intent's extras; otherwise the
 * search button reads a nickname into search and queries by that. mCurrentPage and params hold the
 * page, shared by the refresh listener, the search button and reloadLoader. Results replace the
 * list on page 1 and are appended after it. The first user whose id is 1 is dropped, and taps on
 * such a user are ignored.
 */
package es.callarix.bikeandgo.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import es.callarix.bikeandgo.R;
import es.callarix.bikeandgo.common.adapter.UsersAdapter;
import es.callarix.bikeandgo.common.loader.UsersLoader;
import es.callarix.bikeandgo.model.BGUser;
import es.callarix.bikeandgo.model.ContextualFragmentActivity;
import es.callarix.bikeandgo.model.ListingParams;
import es.callarix.bikeandgo.widgets.PullableListView;

import java.util.ArrayList;
import java.util.Arrays;

public class SearchFriendsActivity extends ContextualFragmentActivity implements
        LoaderManager.LoaderCallbacks<BGUser[]>, AdapterView.OnItemClickListener {

    /*
     * ATTRIBUTES
     */
    protected PullableListView mList;
    protected String search;
    /**
     * Page asked for next, sent as a string through params; a load on page 1 replaces the list,
     * any other page appends to it.
     */
    protected int mCurrentPage = 1;
    protected UsersAdapter mAdapter;
    /**
     * Put into every loader bundle under "param_listing_params"; only its page is changed here.
     */
    protected ListingParams params = new ListingParams();

    protected TextView searchText;
    private View mProgressDialog;

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_friends_list_layout);

        mProgressDialog = findViewById(R.id.search_friends_progressdialog);

        mList = (PullableListView) findViewById(R.id.search_friends_listview);
        params.setPage(String.valueOf(mCurrentPage));
        mList.setDisableScrollingWhileRefreshing(true);
        // Example: after the first page, pulling up sets page 2 and those results are appended;
        // pulling down resets to 1 and the results replace the list.
        mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                mCurrentPage = 1;
                params.setPage(String.valueOf(mCurrentPage));
                reloadLoader();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                mCurrentPage++;
                params.setPage(String.valueOf(mCurrentPage));
                reloadLoader();
            }

        });

        mAdapter = new UsersAdapter(this);
        ListView lv = mList.getRefreshableView();
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        // In this mode search stays null, so later pulls also rebuild the request from the intent
        // extras in reloadLoader.
        if (getIntent().hasExtra("user_email") || getIntent().hasExtra("user_fb_id")
                || getIntent().hasExtra("user_tw_id")) {
            findViewById(R.id.search_friends_searchbar).setVisibility(View.GONE);
            Bundle b = new Bundle();
            b.putAll(getIntent().getExtras());
            mAdapter.clear();
            mList.setRefreshing();
            mCurrentPage = 1;
            params.setPage(String.valueOf(mCurrentPage));
            b.putSerializable("param_listing_params", params);
            getSupportLoaderManager().initLoader(0, b, this);
        } else {
            // Registered without parameters; the search button replaces it through reloadLoader
            // and restartLoader.
            getSupportLoaderManager().initLoader(0, null, this);
            final View searchButton = findViewById(R.id.search_friends_button);
            searchText = (TextView) findViewById(R.id.search_friends_text);
            searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = true;
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {

                        searchButton.performClick();
                    } else {
                        handled = false;
                    }
                    return handled;
                }

            });

            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) SearchFriendsActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            (null == SearchFriendsActivity.this.getCurrentFocus()) ? null : SearchFriendsActivity.this.getCurrentFocus()
                                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // A new search starts over at page 1 with an empty list and the refresh
                    // indicator showing.
                    mAdapter.clear();
                    mList.setRefreshing();
                    mCurrentPage = 1;
                    params.setPage(String.valueOf(mCurrentPage));
                    search = searchText.getText().toString().trim();
                    reloadLoader();
                }
            });
        }
        mProgressDialog.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<BGUser[]> onCreateLoader(int loaderId, Bundle params) {
        return new UsersLoader(this, params);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<BGUser[]> loader, BGUser[] data) {
        refreshListAdapter(data);
    }

    private void refreshListAdapter(BGUser[] data) {
        // Turning off change notifications batches clear and addAll into the single
        // notifyDataSetChanged at the end.
        mAdapter.setNotifyOnChange(false);
        // Read before clearing so the scroll position can be restored once the new rows are in.
        final int currentPos = mList.getRefreshableView().getFirstVisiblePosition();
        if (mCurrentPage == 1) {
            mAdapter.clear();
        }
        if (data != null && data.length > 0) {
            ArrayList<BGUser> list = new ArrayList<BGUser>(Arrays.asList(data));
            // Removes only the first user with id 1; breaking right after the removal keeps the
            // index inside the shrunk list. Example: ids 5, 1, 7 become 5, 7.
            for (int i = 0; i < data.length; i++) {
                if (list.get(i).getId() == 1) {
                    list.remove(i);
                    break;
                }
            }
            mAdapter.addAll(list);
            // Posted so the position is restored after the list has laid out the new rows, leaving
            // the old first visible row 10 pixels above the top.
            mList.post(new Runnable() {

                @Override
                public void run() {
                    mList.getRefreshableView().setSelectionFromTop(currentPos, -10);
                }
            });
        }
        mAdapter.notifyDataSetChanged();
        // Ends the refresh indicator even when the page came back empty or null.
        mList.onRefreshComplete();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<BGUser[]> loader) {}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BGUser user = (BGUser) parent.getItemAtPosition(position);
        // A user with id 1 is ignored here, as in refreshListAdapter; any other user opens
        // ProfileActivity under "param_user".
        if (user != null && user.getId() != 1) {
            Intent i = new Intent(this, ProfileActivity.class);
            i.putExtra("param_user", user);
            startActivity(i);
        }
    }

    public void reloadLoader() {
        // A null search means extras mode. An empty search sends nothing, so no request is made
        // for a blank query and the list's refresh ends here.
        if (search == null) {

            Bundle b = new Bundle();
            b.putSerializable("param_listing_params", params);
            // Intent extras are added after the paging params, so a key present in both takes the
            // value from the extras.
            if (getIntent().getExtras() != null) {
                b.putAll(getIntent().getExtras());
            }
            getSupportLoaderManager().restartLoader(0, b, this);

        } else if (!search.equals("")) {
            Bundle b = new Bundle();
            b.putSerializable("param_listing_params", params);
            b.putString("param_nickname", search);
            getSupportLoaderManager().restartLoader(0, b, this);
        } else {
            mList.onRefreshComplete();
        }
    }
}
