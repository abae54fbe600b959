/*
 * Lists the current user's MergeFace records in a one-column grid, one page of pageSize at a time,
 * in the order chosen with one of four sort buttons. Every load goes through queryFaces. It
 * disables the buttons and starts a background query at offset skip. When the reply belongs to
 * lastQuery, it appends the records to faces, notifies the adapter and re-enables the buttons. A
 * reload (sort button, pull to refresh, or onResume seeing MainActivity.needRefresh) resets skip
 * to 0 and clears faces before querying; scrolling to the end fetches the next page until a short
 * page shows there are no more.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import java.util.ArrayList;
import java.util.List;

public class MyCloudBabyActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    CloudBabyAdapter adapter;
    List<AVObject> faces = new ArrayList<>();
    /**
     * False while a query is pending. queryFaces starts a new query only when this is true, so
     * repeated end-of-list scrolls do not start duplicate page loads.
     */
    boolean isIdle = true;
    int pageSize = 20;
    /**
     * Offset of the next page: 0 for a reload, faces.size() when paging.
     */
    int skip = 0;
    Button orderByCreateButton;
    Button orderByBoyButton;
    Button orderByGirlButton;
    Button orderByLikesButton;
    /**
     * Size of the last page received. It starts at pageSize so that the end-of-list check allows
     * loading; a value below pageSize means there are no more records.
     */
    int lastPageCount = pageSize;
    /**
     * One of the four keys queryFaces switches on. Refresh, paging and onResume reuse it, so they
     * keep the chosen order.
     */
    String orderKey;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The query whose page the list waits for. A reload drops the pending one by setting isIdle, so
     * the reply to an older query is ignored.
     */
    AVQuery<AVObject> lastQuery;

    /**
     * The buttons are disabled even when a query is already pending and no new one is started; the
     * pending query's reply enables them again.
     */
    private void queryFaces(String orderStr) {
        orderByCreateButton.setEnabled(false);
        orderByBoyButton.setEnabled(false);
        orderByGirlButton.setEnabled(false);
        orderByLikesButton.setEnabled(false);

        if (isIdle) {
            isIdle = false;
            final AVQuery<AVObject> query = new AVQuery<>("MergeFace");
            lastQuery = query;
            query.limit(pageSize);
            query.skip(skip);
            // The owner pointer is included in the reply, and the same field limits results to the
            // current user's records.
            query.include("owner");
            query.whereEqualTo("owner", AVUser.getCurrentUser());
            // An unknown key leaves the query unordered. The two gender keys sort the gender field
            // in opposite directions.
            switch (orderStr){
                case "orderByDscCreateAt":
                    query.orderByDescending("createdAt");
                    break;

                case "orderByDscLikes":
                    query.orderByDescending("likes");
                    break;
                case "orderByAscGirl":
                    query.orderByAscending("gender");
                    break;
                case "orderByAscBoy":
                    query.orderByDescending("gender");
                    break;
                default:
                    break;
            }
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    // A reply to a query that a later reload replaced is dropped whole. isIdle,
                    // the buttons and the spinner are then left to that later query's reply.
                    if (query != lastQuery) {
                        return;
                    }
                    if (e == null) {
                        // lastPageCount drives the end-of-list check. With 45 records, pages of
                        // 20, 20 and 5 arrive, and after the 5 the next scroll to the end shows
                        // the no-more toast instead of querying.
                        lastPageCount = list.size();
                        faces.addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        e.printStackTrace();
                        Toast.makeText(MyCloudBabyActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    // Set on failure as well, so a later scroll or refresh can try again.
                    isIdle = true;

                    orderByCreateButton.setEnabled(true);
                    orderByBoyButton.setEnabled(true);
                    orderByGirlButton.setEnabled(true);
                    orderByLikesButton.setEnabled(true);

                    // Stops the pull-to-refresh spinner when any load finishes, including loads
                    // not started by a pull.
                    swipeRefresh.setRefreshing(false);

                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_of_mine);

        orderByCreateButton = (Button) findViewById(R.id.order_by_id);
        orderByBoyButton = (Button) findViewById(R.id.order_by_boy);
        orderByGirlButton = (Button) findViewById(R.id.order_by_girl);
        orderByLikesButton = (Button) findViewById(R.id.order_by_likes);

        //刷新layout
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list and resets the offset, then forces isIdle so the new query
                // starts even if one is pending. The pending query's reply is then ignored by the
                // lastQuery check.
                skip = 0;

                faces.clear();
                adapter.notifyDataSetChanged();
                isIdle = true;
                queryFaces(orderKey);



            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // A span count of 1 gives a single-column list.
        GridLayoutManager layoutManager=new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops with the last item in view. With exactly 40 records,
                // the third query returns 0 items and sets lastPageCount to 0, so the toast
                // appears on the next scroll to the end.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && layoutManager.findLastVisibleItemPosition()
                        >= layoutManager.getItemCount() - 1) {
                    if (lastPageCount < pageSize) {
                        Toast.makeText(MyCloudBabyActivity.this, "没有更多照片了哦", Toast.LENGTH_SHORT).show();
                    } else {
                        // The offset is the number of records loaded: 0, 20, 40 and so on.
                        skip = faces.size();
                        queryFaces(orderKey);
                    }
                }
            }
        });

        //显示全部照片
        orderKey="orderByDscCreateAt";
        // Loads the first page newest-created first; the button for that order is highlighted
        // below.
        queryFaces(orderKey);

        orderByCreateButton.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.flat_button));

        orderByBoyButton.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.flat_button_unselected));
        orderByGirlButton.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.flat_button_unselected));

        orderByLikesButton.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.flat_button_unselected));

        adapter = new CloudBabyAdapter(faces);
        recyclerView.setAdapter(adapter);

        // Each sort button sets orderKey, resets the offset, stops any scroll in progress, clears
        // faces and queries. It then highlights itself and unhighlights the other three. The
        // buttons do not set isIdle: they are disabled while a query is pending, so a click comes
        // only when idle.
        orderByCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey="orderByDscCreateAt";
                skip = 0;
                recyclerView.stopScroll();

                faces.clear();
                adapter.notifyDataSetChanged();
                queryFaces(orderKey);

                orderByCreateButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button));

                orderByBoyButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByLikesButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

            }
        });
        orderByGirlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey="orderByAscGirl";
                skip = 0;
                recyclerView.stopScroll();

                faces.clear();
                adapter.notifyDataSetChanged();
                queryFaces(orderKey);

                orderByCreateButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByBoyButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button));

                orderByLikesButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));
            }
        });
        orderByBoyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey="orderByAscBoy";
                skip = 0;
                recyclerView.stopScroll();

                faces.clear();
                adapter.notifyDataSetChanged();
                queryFaces(orderKey);

                orderByCreateButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByBoyButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button));
                orderByGirlButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByLikesButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));
            }
        });

        orderByLikesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey="orderByDscLikes";
                skip = 0;
                recyclerView.stopScroll();

                faces.clear();
                adapter.notifyDataSetChanged();
                queryFaces(orderKey);


                orderByCreateButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByBoyButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));
                orderByGirlButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button_unselected));

                orderByLikesButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.flat_button));
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set outside this screen and cleared here once handled. onResume also runs
        // right after onCreate; if the flag is set then, this query supersedes the one from
        // onCreate, and that reply is dropped through lastQuery.
        if (MainActivity.needRefresh) {
            skip=0;
            faces.clear();
            adapter.notifyDataSetChanged();
            isIdle = true;
            queryFaces(orderKey);
            MainActivity.needRefresh = false;
        }
    }
}
