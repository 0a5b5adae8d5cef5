package io.github.garlanex.openbf2;

import java.io.File;
import java.io.FileOutputStream;

/** The unlock-all flag, stored as marker files: one records that a choice was made,
  * the other that unlocks are on. */
final class Unlocks
{
    private Unlocks() {}

    private static File marker(File root)
    {
        return new File(root, ".unlock-all");
    }

    private static File chosen(File root)
    {
        return new File(root, ".unlocks-chosen");
    }

    /** On by default, until a choice to turn it off was made. */
    static boolean enabled(File dir)
    {
        // A folder with no chosen file reads as enabled whether or not the marker exists.
        return !chosen(dir).exists() || marker(dir).exists();
    }

    /** Records the choice. */
    static void set(File dir, boolean on)
    {
        try {
            // chosen is created first. If the marker then cannot be written, enabled reads false.
            new FileOutputStream(chosen(dir)).close();
            if (on) {
                new FileOutputStream(marker(dir)).close();
            } else {
                marker(dir).delete();
            }
        } catch (Exception e) {
            // best effort; failures are ignored
        }
    }
}
