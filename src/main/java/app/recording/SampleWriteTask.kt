package app.recording

import android.media.MediaCodec
import android.util.Log
import com.ee.fakeproof.RecordFragment
import java.nio.ByteBuffer

/**
 * Same write path as BackgroundMediaTask kind 0, but for the second video track, using
 * lastVideoTimestamp1 as its last timestamp.
 */
class SampleWriteTask(val fragment: RecordFragment, val info: MediaCodec.BufferInfo, val buffer: ByteBuffer) : Runnable {
    override fun run() {
            // Wait for recording to start; give up once the muxer is gone
            while (!fragment.recording && fragment.muxer != null) {
                Thread.sleep(10)
            }
            // Also reached when the muxer became null before recording began, and then nothing is
            // written.
            if (fragment.recording) {
                val presentationTimeUs = info.presentationTimeUs
                // With a last value of 1,000,000 µs, a sample at 1,000,000 is skipped and one at
                // 1,033,333 is written.
                if (!(presentationTimeUs == 0L || presentationTimeUs <= fragment.lastVideoTimestamp1
                            || info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG || fragment.videoTrackIndex1 < 0)
                ) {
                    if (fragment.lastVideoTimestamp1 == 0L) {
                        Log.d("RecordFragment", "setting initial lastVideoTimestamp1 to ${info.presentationTimeUs}")
                    }
                    fragment.lastVideoTimestamp1 = info.presentationTimeUs

                    buffer.rewind()
                    fragment.muxer?.writeSampleData(fragment.videoTrackIndex1, buffer, info)
                    buffer.rewind()
                    fragment.trackDigests[fragment.videoTrackIndex1].update(buffer)
                    fragment.trackSampleCounts[fragment.videoTrackIndex1]++
                }
            }
    }
}
