/*
 * Forwards a click on a list row to the adapter's clickHandler, passing the recording bound to
 * that row.
 */
package app.recording

import android.view.View
import com.ee.fakeproof.RecordingListAdapter
import com.ee.fakeproof.RecordingContent

class ItemClickListener(val adapter: RecordingListAdapter, val item: RecordingContent.Recording) : View.OnClickListener {
    override fun onClick(view: View?) {
        adapter.clickHandler.invoke(item)
    }
}
