// Stand-in for SDL's Java layer (org.libsdl.app.SDLSurface): the surface the engine would render into.
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
}
