// Stand-in for the device's media decoder, which Robolectric lacks: its MediaPlayer.create gives
// null for a resource it knows nothing of. Here the decoder reads the length of the app's raw WAV
// resource from its header, and the player, as on a device, throws IllegalStateException when it
// is called in a state that does not allow the call, such as after release().
package host;

import android.content.Context;
import android.media.MediaPlayer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class DeviceMediaPlayer extends ShadowMediaPlayer {
  @Implementation
  protected static MediaPlayer create(Context context, int resid) {
    byte[] header = new byte[44];
    MediaPlayer player = new MediaPlayer();
    try (InputStream in = context.getResources().openRawResource(resid)) {
      new DataInputStream(in).readFully(header);
      // A PCM WAV header: bytes a second at offset 28, the length of the samples at offset 40.
      long duration = littleEndian(header, 40) * 1000L / littleEndian(header, 28);
      String source = context.getPackageName() + resid;
      addMediaInfo(DataSource.toDataSource(source), new MediaInfo((int) duration, 0));
      player.setDataSource(source);
      player.prepare();
    } catch (IOException e) {
      return null;
    }
    ((ShadowMediaPlayer) Shadow.extract(player)).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    return player;
  }

  private static long littleEndian(byte[] bytes, int offset) {
    return (bytes[offset] & 0xffL) | (bytes[offset + 1] & 0xffL) << 8
        | (bytes[offset + 2] & 0xffL) << 16 | (bytes[offset + 3] & 0xffL) << 24;
  }
}
