/*
 * Once a MediaPlayer finishes preparing, mutes both channels and, if the media has at least two
 * video tracks, switches playback to the second one; with zero or one video track it only mutes.
 */
package app.recording;

import android.media.MediaPlayer;

public final class MutePreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(final MediaPlayer mediaPlayer) {
        mediaPlayer.setVolume(0.0f, 0.0f);
        int videoTrackIndex = -1;

        MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
        for (int i = 0, length = trackInfo.length; i < length; i++) {
            MediaPlayer.TrackInfo trackInfo1 = trackInfo[i];

            if (trackInfo1.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                // Example: tracks [audio, video, video] record index 1 first, then select index 2
                // and stop scanning.
                if (videoTrackIndex != -1) {
                    mediaPlayer.selectTrack(i);
                    return;
                } else {
                    videoTrackIndex = i;
                }
            }
        }
    }
}
