// Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves: only the members
// GameActivity uses. It loads the engine libraries, shows the surface and records the engine start and the
// key, mouse and text-input calls in events, where a run can read them; it runs no engine.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDLActivity extends Activity {
    /** What reached the engine, a line each: "start main args...", "keyDown 111", "mouse ...", "textInput ...". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The arguments of the last engine start. */
    public static String[] startArguments;

    protected static boolean mBrokenLibraries;
    protected static ViewGroup mLayout;

    protected String[] getLibraries() { return new String[]{"SDL3", "main"}; }
    protected String getMainFunction() { return "SDL_main"; }
    protected String[] getArguments() { return new String[0]; }
    protected SDLSurface createSDLSurface(android.content.Context context) { return new SDLSurface(context); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrokenLibraries = false;
        mLayout = null;
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                events.add("broken " + library + ": " + e.getMessage());
                mBrokenLibraries = true;
                return;
            }
        }
        mLayout = new RelativeLayout(this);
        mLayout.addView(createSDLSurface(getApplication()));
        setContentView(mLayout);
        startArguments = getArguments();
        events.add(("start " + getMainFunction() + " " + String.join(" ", startArguments)).trim());
    }

    @Override protected void onDestroy() {
        mLayout = null;
        super.onDestroy();
    }

    public static void onNativeKeyDown(int keycode) { events.add("keyDown " + keycode); }
    public static void onNativeKeyUp(int keycode) { events.add("keyUp " + keycode); }
    public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
        events.add("mouse " + button + " " + action + " " + x + " " + y + " " + relative);
    }
    public static boolean showTextInput(int inputType, int x, int y, int w, int h) {
        events.add("textInput " + inputType + " " + x + " " + y + " " + w + " " + h);
        return true;
    }
}
