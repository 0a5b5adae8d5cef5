package io.github.garlanex.openbf2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

/** The launcher: the player's choices, the imports and the bot-map pass, then the game. */
public class SetupActivity extends Activity {

    private static final int PICK_MOD_FOLDER = 1, PICK_MOD_FILE = 2, PICK_ONLINE_MAPS = 3;

    private LinearLayout screen;
    private RadioGroup modChoice;
    private TextView onlineCount, status;
    /** Set while an import or the bot-map pass runs; other actions are ignored until it ends. */
    boolean busy;

    /** Blocking work run off the UI thread; returns what the player is shown at the end. */
    private interface Job { String run() throws Exception; }

    /** The folder holding mods/ and the marker files; never null. */
    static File gameDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }

    /** The version name from the manifest. */
    static String buildName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = gameDir(this);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        text(screen, "Build " + buildName(this) + "\nGame folder: " + dir.getAbsolutePath());
        text(screen, "Mod");
        modChoice = new RadioGroup(this);
        screen.addView(modChoice);
        text(screen, "Graphics");
        screen.addView(choice(this, Graphics.NAMES, Graphics.current(dir), i -> Graphics.set(dir, i)));
        text(screen, "Online");
        screen.addView(choice(this, Online.NAMES, Online.current(dir), i -> Online.set(dir, i)));
        check(screen, "Host games on the internet", Online.hostOnInternet(dir), on -> Online.setHostOnInternet(dir, on));
        check(screen, "Unlock all weapons", Unlocks.enabled(dir), on -> Unlocks.set(dir, on));
        check(screen, "Play the intro videos", new File(dir, ".play-intros").exists(), on -> {
            File marker = new File(dir, ".play-intros");
            try {
                if (on) new FileOutputStream(marker).close();
                else marker.delete();
            } catch (Exception ignored) {}
        });
        button("Touch settings", () -> startActivity(new Intent(this, TouchSettingsActivity.class)));
        onlineCount = text(screen, "");
        button("Add mod from folder", () -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_MOD_FOLDER));
        button("Add mod from file (zip or installer)", () -> startActivityForResult(openDocument(), PICK_MOD_FILE));
        button("Add online map files (zip)", () -> startActivityForResult(openDocument(), PICK_ONLINE_MAPS));
        button("Redo bot maps", () -> {
            MapSizes.reset(dir);
            status.setText("Bots are added to every map again at the next Play.");
        });
        button("Play", () -> run(() -> {
            if (!MapSizes.done(dir)) MapSizes.apply(dir, this::report);
            return "";
        }, () -> startActivity(new Intent(this, GameActivity.class))));
        status = text(screen, "");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    @Override protected void onResume() {
        super.onResume();
        refresh();
        // The engine asked for an in-game restart and quit: GameActivity replays it at once.
        if (GameActivity.restartPending(this)) startActivity(new Intent(this, GameActivity.class));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        File dir = gameDir(this);
        if (requestCode == PICK_ONLINE_MAPS) {
            run(() -> OnlineMaps.importZip(getContentResolver(), uri, dir, this::report), null);
        } else if (requestCode == PICK_MOD_FOLDER || requestCode == PICK_MOD_FILE) {
            run(() -> {
                ModImport mods = new ModImport(getContentResolver(), dir, this::report);
                if (requestCode == PICK_MOD_FOLDER) mods.fromFolder(uri);
                else mods.fromArchive(uri, displayName(uri));
                return mods.summary();
            }, null);
        }
    }

    /** The installed mods, the current one checked, and the count of maps with online files. */
    private void refresh() {
        File dir = gameDir(this);
        String current = GameActivity.mod(dir);
        modChoice.removeAllViews();
        for (String[] mod : GameActivity.mods(dir)) {
            RadioButton button = new RadioButton(this);
            button.setText(mod[1]);
            modChoice.addView(button);
            if (mod[0].equals(current)) modChoice.check(button.getId());
            button.setOnCheckedChangeListener((view, on) -> { if (on) GameActivity.setMod(dir, mod[0]); });
        }
        onlineCount.setText(OnlineMaps.count(dir) + " maps ready for internet play");
    }

    /** Runs job on a worker thread, shows its result or its failure's message, then runs after. */
    private void run(Job job, Runnable after) {
        if (busy) return;
        busy = true;
        new Thread(() -> {
            String result;
            try {
                result = job.run();
            } catch (Exception e) {
                result = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String shown = result;
            runOnUiThread(() -> {
                busy = false;
                status.setText(shown);
                refresh();
                if (after != null) after.run();
            });
        }).start();
    }

    /** Progress from the worker thread. */
    private void report(String message) {
        runOnUiThread(() -> status.setText(message));
    }

    /** The picked file's display name, else the last segment of its Uri. */
    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) {}
        return uri.getLastPathSegment();
    }

    private static Intent openDocument() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    }

    /** A line of text added to screen; the touch settings screen uses it too. */
    static TextView text(LinearLayout screen, String value) {
        TextView view = new TextView(screen.getContext());
        view.setText(value);
        screen.addView(view);
        return view;
    }

    private void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        screen.addView(button);
    }

    /** A check box added to screen; change gets each new state. */
    static void check(LinearLayout screen, String label, boolean value, java.util.function.Consumer<Boolean> change) {
        CheckBox box = new CheckBox(screen.getContext());
        box.setText(label);
        box.setChecked(value);
        box.setOnCheckedChangeListener((view, on) -> change.accept(on));
        screen.addView(box);
    }

    /** One radio button per name, the button at index value checked; change gets the chosen index. */
    static RadioGroup choice(Context context, String[] names, int value, java.util.function.IntConsumer change) {
        RadioGroup group = new RadioGroup(context);
        for (int i = 0; i < names.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setText(names[i]);
            group.addView(button);
            if (i == value) group.check(button.getId());
            int chosen = i;
            button.setOnCheckedChangeListener((view, on) -> { if (on) change.accept(chosen); });
        }
        return group;
    }
}
