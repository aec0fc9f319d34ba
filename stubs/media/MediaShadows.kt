// Stand-in for the device's MP4 muxer, extractor and retriever: Robolectric's MediaMuxer writes raw
// bytes and its MediaExtractor reads one selected track only, so two shadows replace them with a
// simple container that they write and read alike: "FPMX", the track count, each track's mime
// type, then every sample as track, time, flags, size and bytes, in the order written. A third
// refuses what is not such a container, as the device's MediaMetadataRetriever does.
package media

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class Sample(val track: Int, val time: Long, val flags: Int, val bytes: ByteArray)

@Implements(MediaMuxer::class)
class ShadowContainerMuxer {
    private lateinit var path: String
    private val mimes = mutableListOf<String>()
    private val samples = mutableListOf<Sample>()
    private var started = false

    @Implementation
    protected fun __constructor__(path: String, format: Int) {
        this.path = path
        File(path).writeBytes(ByteArray(0))
    }

    @Implementation
    @Synchronized
    protected fun addTrack(format: MediaFormat): Int {
        check(!started) { "Muxer already started" }
        mimes.add(format.getString(MediaFormat.KEY_MIME) ?: "")
        return mimes.size - 1
    }

    @Implementation
    @Synchronized
    protected fun start() {
        check(!started && mimes.isNotEmpty()) { "Muxer can't start" }
        started = true
    }

    @Implementation
    @Synchronized
    protected fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "Muxer not started" }
        require(track in mimes.indices) { "Unknown track $track" }
        samples.add(Sample(track, info.presentationTimeUs, info.flags, ByteArray(info.size) { buffer.get(info.offset + it) }))
    }

    @Implementation
    @Synchronized
    protected fun stop() {
        check(started) { "Muxer not started" }
        started = false
        DataOutputStream(File(path).outputStream().buffered()).use { out ->
            out.writeBytes("FPMX")
            out.writeInt(mimes.size)
            mimes.forEach { out.writeUTF(it) }
            for (sample in samples) {
                out.writeInt(sample.track)
                out.writeLong(sample.time)
                out.writeInt(sample.flags)
                out.writeInt(sample.bytes.size)
                out.write(sample.bytes)
            }
        }
    }

    @Implementation
    protected fun release() {
    }
}

@Implements(MediaExtractor::class)
class ShadowContainerExtractor {
    private var mimes = listOf<String>()
    private var samples = listOf<Sample>()
    private val selected = mutableSetOf<Int>()
    private var cursor = 0

    @Implementation
    protected fun setDataSource(path: String) {
        try {
            DataInputStream(File(path).inputStream().buffered()).use { input ->
                if (String(ByteArray(4).also { input.readFully(it) }) != "FPMX") throw IOException("Not a recording: $path")
                mimes = List(input.readInt()) { input.readUTF() }
                samples = generateSequence {
                    if (input.available() == 0) null
                    else Sample(input.readInt(), input.readLong(), input.readInt(), ByteArray(input.readInt()).also { input.readFully(it) })
                }.toList()
            }
        } catch (e: java.io.EOFException) {
            throw IOException("Truncated recording: $path", e)
        }
    }

    @Implementation
    protected fun getTrackCount() = mimes.size

    /**
     * The format here carries only the mime type, where a device's extractor also reports keys
     * such as the duration and, for video, the width and height.
     */
    @Implementation
    protected fun getTrackFormat(index: Int) = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mimes[index]) }

    @Implementation
    protected fun selectTrack(index: Int) {
        selected.add(index)
    }

    @Implementation
    protected fun unselectTrack(index: Int) {
        selected.remove(index)
    }

    private fun current(): Sample? {
        while (cursor < samples.size && samples[cursor].track !in selected) cursor++
        return samples.getOrNull(cursor)
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current() ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.bytes)
        buffer.limit(offset + sample.bytes.size)
        buffer.position(offset)
        return sample.bytes.size
    }

    @Implementation
    protected fun getSampleTrackIndex() = current()?.track ?: -1

    @Implementation
    protected fun getSampleTime() = current()?.time ?: -1L

    @Implementation
    protected fun advance(): Boolean {
        if (current() != null) cursor++
        return current() != null
    }

    @Implementation
    protected fun release() {
    }
}

@Implements(MediaMetadataRetriever::class)
class ShadowContainerRetriever : ShadowMediaMetadataRetriever() {
    /**
     * Only files that begin with FPMX pass here, so a real MP4 file that a device would read is
     * refused.
     */
    @Implementation
    override fun setDataSource(path: String) {
        val mark = File(path).takeIf { it.isFile }?.inputStream()?.use { String(it.readNBytes(4)) }
        if (mark != "FPMX") throw IllegalArgumentException("Not a recording: $path")
        super.setDataSource(path)
    }
}
