package io.github.garlanex.openbf2;

import java.io.File;

/** The engine's user-data folder, where the player's own CD keys are kept. The project
    generates none and writes none: the folder is only made to exist. */
final class CdKeys {
    private CdKeys() {}

    /** filesDir/state/OpenBF2, the folder under XDG_DATA_HOME that holds the profiles. */
    static File dataDir(File filesDir) {
        return new File(filesDir, "state/OpenBF2");
    }

    /** Makes sure the folder exists; never throws. */
    static void ensure(File dir) {
        try { dir.mkdirs(); } catch (Throwable ignored) {}
    }
}
