/*
 * Shows a pull-to-refresh list of titles fetched as JSON from the intent's URL, and opens a row's
 * link in WebActivity. onCreate builds the list view and its listeners, then calls load once; each
 * later pull calls load again through the refresh listener. On success load fills mItems and the
 * adapter's titles from the same loop in the same order, so a row's position is also its index
 * into mItems. Both outcomes end with a stop call on the list view.
 */
package org.velreren.basecore.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velreren.basecore.http.HttpManager;
import org.velreren.basecore.widget.ptr.internal.PtrAbstractLayout;
import org.velreren.basecore.widget.ptr.widget.PtrSimpleListView;

import java.util.ArrayList;

/**
 * The example app's list: the first load, and each pull to refresh, loads a JSON list of
 * {"title": "...", "link": "..."} from the URL in the intent; a tap on a row opens its link.
 */
public class ItemListActivity extends Activity {
    /**
     * Key of the string extra holding the JSON list URL; load reads it on every call, so each
     * refresh asks the URL the activity was started with.
     */
    public static final String EXTRA_URL = "url";

    /** The items of the list as the parser returns them. */
    public static class Item {
        public String title;
        public String link;
    }

    public static class ItemList extends ArrayList<Item> {
    }

    private final ItemList mItems = new ItemList();
    private ArrayAdapter<String> mAdapter;
    private PtrSimpleListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new PtrSimpleListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        // Pull-load is off, so only the refresh callback does work and onLoadMore stays empty.
        mListView.setPullLoadEnable(false);
        mListView.setOnRefreshListener(new PtrAbstractLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }

            @Override
            public void onLoadMore() {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is used as an index into mItems, which holds because success adds to
                // mItems and to the adapter in the same order.
                Item item = mItems.get(position);
                Intent intent = new Intent(ItemListActivity.this, WebActivity.class);
                intent.putExtra(WebActivity.EXTRA_TITLE, item.title);
                intent.putExtra(WebActivity.EXTRA_URL, item.link);
                startActivity(intent);
            }
        });
        setContentView(mListView);
        // 首次进入直接加载（空列表不能下拉）；之后由用户下拉刷新
        load();
    }

    private void load() {
        HttpManager.Parser<ItemList> parser = new HttpManager.Parser<ItemList>() {
            @Override
            public ItemList parse(JSONObject obj) {
                return null;
            }

            @Override
            protected ItemList parse(JSONArray array) {
                // Each array element becomes one Item, in array order; [{"title":"A","link":"L"}]
                // gives a list of one Item with title A and link L.
                ItemList items = new ItemList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    Item item = new Item();
                    item.title = readString(obj, "title");
                    item.link = readString(obj, "link");
                    items.add(item);
                }
                return items;
            }
        };
        String url = getIntent().getStringExtra(EXTRA_URL);
        HttpManager.getInstance().httpGet(new HttpManager.Request<>(this, url, parser, ItemList.class),
                new HttpManager.IHttpRequestCallBack() {
                    @Override
                    public void success(int statusCode, Object resultData) {
                        // The old items are dropped first, so a refresh replaces the list instead
                        // of appending to it.
                        mItems.clear();
                        mItems.addAll((ItemList) resultData);
                        mAdapter.clear();
                        for (Item item : mItems) {
                            mAdapter.add(item.title);
                        }
                        mListView.stop("loaded " + mItems.size());
                    }

                    @Override
                    public void failed(int statusCode, Object throwable) {
                        // stop is called here as well, so the list gets a stop call whichever way
                        // the request ends.
                        mListView.stop("failed: " + throwable);
                    }
                });
    }
}
