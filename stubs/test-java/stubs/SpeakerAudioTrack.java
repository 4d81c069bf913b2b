// Stand-in for the device's audio output under Robolectric, whose AudioTrack takes no 16-bit PCM
// arrays: it accepts every sample written, as a speaker would.
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class SpeakerAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
    // No sound plays, unlike a real AudioTrack.
    return sizeInShorts;
  }
}
