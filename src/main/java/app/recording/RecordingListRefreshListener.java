package app.recording;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ee.fakeproof.RecordingListFragment;

public final class RecordingListRefreshListener implements SwipeRefreshLayout.f_2 {
    /**
     * Both references are fixed at construction.
     */
    public final RecordingListFragment fragment;
    public final SwipeRefreshLayout refreshLayout;

    public RecordingListRefreshListener(final RecordingListFragment fragment, final SwipeRefreshLayout layout) {
        this.fragment = fragment;
        this.refreshLayout = layout;
    }
}
