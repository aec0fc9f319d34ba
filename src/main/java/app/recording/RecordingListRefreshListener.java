/*
 * Handles a pull-to-refresh gesture on the recordings list: reloads the shared recording data,
 * tells the list's adapter that everything changed, then hides the refresh spinner.
 */
package app.recording;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.ee.fakeproof.R;
import com.ee.fakeproof.RecordingContent;
import com.ee.fakeproof.RecordingListFragment;

public final class RecordingListRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final RecordingListFragment fragment;
    public final SwipeRefreshLayout refreshLayout;

    public RecordingListRefreshListener(final RecordingListFragment fragment, final SwipeRefreshLayout layout) {
        this.fragment = fragment;
        this.refreshLayout = layout;
    }

    @Override
    public final void onRefresh() {
        RecordingContent.INSTANCE.loadRecordings();
        // The list is looked up inside the refresh layout, so it must be a descendant with this id
        // and have an adapter set for the next call to work.
        RecyclerView list = refreshLayout.findViewById(R.id.recording_list);
        list.getAdapter().notifyDataSetChanged();
        // Clearing the flag last hides the spinner only after the reload and redraw request have
        // run.
        refreshLayout.setRefreshing(false);
    }
}
