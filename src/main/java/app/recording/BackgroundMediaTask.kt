/*
 * Runs one of two background jobs chosen by kind. Kind 0 writes an encoded video sample into the
 * fragment's muxer and adds it to that track's digest and sample count. Any other kind builds a
 * mini thumbnail for a recording and posts it to the list's UI thread. Kind 0 reads and updates
 * RecordFragment state, so recording and videoTrackIndex must be set before samples get written.
 */
package app.recording

import android.media.MediaCodec
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Log
import com.ee.fakeproof.RecordFragment
import com.ee.fakeproof.RecordingListAdapter
import com.ee.fakeproof.RecordingContent
import java.nio.ByteBuffer
import attestation.RunnableTask

/**
 * The three Any fields are cast according to kind, so passing the wrong types for a kind throws
 * ClassCastException inside run.
 */
class BackgroundMediaTask(
    val fragment: Any,
    val info: Any,
    val buffer: Any,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val fragment = fragment as RecordFragment
                val info = info as MediaCodec.BufferInfo
                val buffer = buffer as ByteBuffer

                // Wait for recording to start; give up once the muxer is gone
                while (!fragment.recording && fragment.muxer != null) {
                    // Polls every 10 ms, blocking this thread until recording starts or the muxer
                    // is cleared.
                    Thread.sleep(10)
                }
                if (fragment.recording) {
                    val presentationTimeUs = info.presentationTimeUs
                    // lastVideoTimestamp is the last written presentationTimeUs. Zero, repeated or
                    // older timestamps, codec-config buffers and an unadded track are skipped,
                    // keeping timestamps strictly increasing.
                    if (!(presentationTimeUs == 0L || presentationTimeUs <= fragment.lastVideoTimestamp
                                || (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || fragment.videoTrackIndex < 0)
                    ) {
                        // Example: after a sample at 33333 µs, another at 33333 is skipped and one
                        // at 66666 is written.
                        if (fragment.lastVideoTimestamp == 0L) {
                            Log.d("RecordFragment", "setting initial lastVideoTimestamp to ${info.presentationTimeUs}")
                        }
                        fragment.lastVideoTimestamp = info.presentationTimeUs

                        buffer.rewind()
                        fragment.muxer?.writeSampleData(fragment.videoTrackIndex, buffer, info)
                        // Rewound again so the digest reads the sample from its start, whatever
                        // position the muxer write left.
                        buffer.rewind()
                        fragment.trackDigests[fragment.videoTrackIndex].update(buffer)
                        fragment.trackSampleCounts[fragment.videoTrackIndex]++
                    }
                }
            }
            else -> {
                val recording = fragment as RecordingContent.Recording
                val adapter = info as RecordingListAdapter
                val holder = buffer as RecordingListAdapter.RecordingViewHolder
                val thumbnail = ThumbnailUtils.createVideoThumbnail(
                    recording.fullPath,
                    MediaStore.Images.Thumbnails.MINI_KIND)
                // View.post runs the RunnableTask on the UI thread, where the view holder can be
                // updated.
                adapter.view.post(RunnableTask(holder, 2, thumbnail))
            }
        }
    }
}
