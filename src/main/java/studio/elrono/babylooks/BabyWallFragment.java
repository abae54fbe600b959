/*
 * Shows public MergeFace records in a one-column RecyclerView, loading them from the cloud store a
 * page at a time in one of four sort orders. queryPhotos builds a query from offset, pageSize and
 * the current orderKey, then appends the reply to items, the same list FaceAdapter renders.
 * Reloads clear items and reset offset before querying; they come from the sort buttons,
 * pull-to-refresh, or showing the fragment after MainActivity.wallNeedsRefresh is set. Scrolling
 * to the bottom asks for the next page. canLoad and lastQuery make sure only the latest query's
 * reply is applied, and the sort buttons stay disabled while a query is pending.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.ArrayList;
import java.util.List;

public class BabyWallFragment extends Fragment {


    RecyclerView recyclerView;
    /**
     * Shared with FaceAdapter by reference, so every clear or addAll here must be followed by
     * notifyDataSetChanged.
     */
    List<AVObject> items = new ArrayList<>();
    FaceAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * False while a query is in flight, and queryPhotos does nothing then. Pull-to-refresh and
     * onHiddenChanged set it to true first so that a new query is forced through.
     */
    boolean canLoad=true;
    int pageSize = 20;
    /**
     * Number of records to skip: 0 on any reload, items.size() when paging.
     */
    int offset = 0;
    /**
     * One of the four keys the switch in queryPhotos recognizes; it is reused on every reload and
     * page load.
     */
    String orderKey;
    View rootView;
    /**
     * Size of the last page received. It starts at pageSize so the first bottom scroll can load; a
     * page shorter than pageSize means the end was reached.
     */
    int lastPageSize = pageSize;

    Button orderByIdButton;
    Button orderByGirlButton;
    Button orderByBoyButton;
    Button orderByLikesButton;
    /**
     * The query whose page the list waits for. A reload drops the pending one by setting canLoad, so
     * the reply to an older query is ignored.
     */
    AVQuery<AVObject> lastQuery;

    /**
     * Requests one page of public MergeFace objects ordered by orderType and appends it to items.
     * The buttons are disabled before the canLoad check, so a call that finds a query pending
     * still disables them, and that pending query's reply enables them again.
     */
    private void queryPhotos(String orderType) {
        orderByIdButton.setEnabled(false);
        orderByGirlButton.setEnabled(false);
        orderByBoyButton.setEnabled(false);
        orderByLikesButton.setEnabled(false);

        if (canLoad) {
            canLoad = false;
            final AVQuery<AVObject> q = new AVQuery<>("MergeFace");
            lastQuery = q;
            q.limit(pageSize);
            q.skip(offset);
            // Fetches each record's related owner object in the same request.
            q.include("owner");
            //只查找属性isPublic是true的MergeFace
            q.whereEqualTo("isPublic", true);

            // Both gender keys sort on the same field in opposite directions; any other key leaves
            // the server's default order.
            switch (orderType) {
                case "orderByAscGirl":
                    q.orderByAscending("gender");
                    break;
                case "orderByDscCreateAt":
                    q.orderByDescending("createdAt");
                    break;
                case "orderByAscBoy":
                    q.orderByDescending("gender");
                    break;
                case "orderByDscLikes":
                    q.orderByDescending("likes");
                    break;
                default:
                    break;
            }
            q.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    // A forced refresh has already replaced lastQuery, so this older reply is
                    // dropped without touching items, canLoad or the buttons; the newer query's
                    // reply restores them.
                    if (q != lastQuery) {
                        return;
                    }
                    if (e == null) {
                        // For example, pages of 20 and then 7 leave lastPageSize at 7, which the
                        // scroll listener treats as the last page.
                        lastPageSize = avObjects.size();
                        items.addAll(avObjects);
                        adapter.notifyDataSetChanged();
                    } else {
                        e.printStackTrace();
                        // On failure items keep what they had, and the lines below still re-enable
                        // loading so the user can retry.
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    canLoad=true;

                    orderByIdButton.setEnabled(true);
                    orderByGirlButton.setEnabled(true);
                    orderByBoyButton.setEnabled(true);
                    orderByLikesButton.setEnabled(true);

                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Wires up the buttons, swipe refresh and endless scroll, then requests the first page with
     * the newest createdAt first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_baby_wall, container, false);

        orderByIdButton = rootView.findViewById(R.id.order_by_id);
        orderByBoyButton = rootView.findViewById(R.id.order_by_boy);
        orderByGirlButton = rootView.findViewById(R.id.order_by_girl);
        orderByLikesButton = rootView.findViewById(R.id.order_by_likes);


        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                items.clear();
                adapter.notifyDataSetChanged();
                // Forcing canLoad to true lets a refresh start even while a page is pending; the
                // earlier reply is then discarded through lastQuery.
                canLoad = true;
                queryPhotos(orderKey);
            }
        });

        recyclerView = rootView.findViewById(R.id.recycler_view);

        // A grid with a span of 1 lays the items out as a single column.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //到底部后要做的事
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    // Example: after two pages of 20, items holds 40 and the next query skips 40.
                    // If that page brings 5, lastPageSize becomes 5 and further bottom scrolls
                    // only show the toast.
                    if (lastPageSize < pageSize) {
                        Toast.makeText(getActivity(), "没有更多照片了哦", Toast.LENGTH_SHORT).show();
                    } else {
                        //这里this.offset要放在判断后，避免越加越大到无数据时
                        offset = items.size();
                        queryPhotos(orderKey);
                    }
                }
            }
        });

        // The default order is newest first, and the matching button is highlighted below.
        orderKey = "orderByDscCreateAt";
        queryPhotos(orderKey);

        orderByIdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button));
        orderByGirlButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
        orderByBoyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
        orderByLikesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));

        adapter = new FaceAdapter(items);
        recyclerView.setAdapter(adapter);

        // Each sort button sets its key, resets paging, stops any fling and clears the list. It
        // then queries, highlights itself and unhighlights the other three.
        orderByIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "orderByDscCreateAt";
                offset = 0;
                recyclerView.stopScroll();
                items.clear();
                adapter.notifyDataSetChanged();
                queryPhotos(orderKey);
                orderByIdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button));
                orderByGirlButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByBoyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByLikesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
            }
        });

        // The key orderByAscBoy maps to a descending gender sort in queryPhotos.
        orderByBoyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "orderByAscBoy";
                offset = 0;
                recyclerView.stopScroll();
                items.clear();
                adapter.notifyDataSetChanged();
                queryPhotos(orderKey );
                orderByIdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByBoyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button));
                orderByLikesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
            }
        });

        orderByGirlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "orderByAscGirl";
                offset = 0;
                recyclerView.stopScroll();
                items.clear();
                adapter.notifyDataSetChanged();
                queryPhotos(orderKey);
                orderByIdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button));
                orderByBoyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByLikesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
            }
        });

        orderByLikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "orderByDscLikes";
                offset = 0;
                recyclerView.stopScroll();
                items.clear();
                adapter.notifyDataSetChanged();
                queryPhotos(orderKey);
                orderByIdButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByBoyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByLikesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.flat_button));
            }
        });



        return rootView;
    }

    /**
     * Called when a fragment transaction shows or hides this fragment; only showing it can trigger
     * a reload.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Reloads only when MainActivity.wallNeedsRefresh is set, then clears it so the next
            // show does not reload again.
            if (MainActivity.wallNeedsRefresh) {
                offset = 0;
                items.clear();
                adapter.notifyDataSetChanged();
                // As with pull-to-refresh, canLoad is forced so that a pending query cannot block
                // this reload.
                canLoad = true;
                queryPhotos(orderKey );
                MainActivity.wallNeedsRefresh=false;
            }
        }
    }
}
