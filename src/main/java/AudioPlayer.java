import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioPlayer {
	public Player player;
    public int resourceId;

    public final boolean load(int resourceId) {
    	// Cleared first so that a failure leaves player null and the method returns false.
    	player = null;
    	this.resourceId = resourceId;
        try {
        	// The upper bits of the id hold the data length.
        	int length = (resourceId & ~0xFFF)>>12;
            final InputStream is = AppNHL2007.openResource(resourceId);
            final byte[] data = new byte[length];
            // A single read may fill less than the whole buffer, so reads go on until it is full.
            for (int n = 0, r; n < length && (r = is.read(data, n, length - n)) > 0; n += r);
            is.close();
            // AMR file magic
            boolean isAmr = (length > 5) && (data[0] == '#') && (data[1] == '!') && (data[2] == 'A') && (data[3] == 'M')
                            && (data[4] == 'R');
            if (isAmr) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
            }
        } catch (Exception e) {
        }
        if (player != null) return true;
        return false;
    }	
}
