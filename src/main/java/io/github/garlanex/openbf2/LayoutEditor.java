package io.github.garlanex.openbf2;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-game editor of the touch layout, drawn over the game by FpsPad. One tier of a chain is
 * edited at a time; its controls stand where the live screen would put them, a toolbar holds the
 * tiers and the edits, and a full-screen picker chooses another situation or a cell to add.
 */
final class LayoutEditor {

    // Toolbar actions; TIER + i edits chain[i].
    private static final int OTHER = 1, SMALLER = 2, BIGGER = 3, HIDE = 4, COPY = 5, DELETE = 6,
            RESET = 7, ADD = 8, PEDALS = 9, RESET_TIER = 10, RESET_ALL = 11, SAVE = 12, DISCARD = 13,
            BACK = 14, TIER = 100;
    private static final String[] LABELS = {"", "OTHER\u2026", "\u2212", "+", "HIDE", "COPY",
            "DELETE", "RESET", "ADD", "PEDALS", "RESET TIER", "RESET ALL", "SAVE", "DISCARD"};
    /** The radius fraction of an added button, as the live screen shows it. */
    private static final float CELL_FR = 0.055f;
    private static final String NEWER = "THE LAYOUT FILE IS FROM A NEWER VERSION: IT CANNOT BE SAVED";

    /** A control drawn at the edited tier: src indexes the preview (-1 for an added button). */
    private static final class Ctl {
        String id, label;
        int src;
        float x, y, r;
        boolean dim;
    }

    private final FpsPad pad;
    private final TouchLayout layout;
    private final String initial;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String warning;     // what saving would drop from the file read

    private String[] chain;
    private int at;
    private int liveCode;
    private boolean picked;     // a tier chosen by hand: the live scene is no longer followed
    private TouchLayout.Sample sample;
    private TouchLayout.Preview shown;
    private boolean pedalsOn, top;
    private final List<Ctl> ctls = new ArrayList<>();
    private float w, h;

    private String sel;
    private String[][] pick;    // an open picker: tiers, or cell names when adding
    private boolean adding;
    private String message;
    private int asked;          // the action that asked to be repeated

    private int finger = -1, downAct;
    private float downX, downY, lastX, lastY;
    private boolean grabbed, dragging;
    private String under;       // the control under the press

    LayoutEditor(FpsPad pad, TouchLayout layout, int contextCode) {
        this.pad = pad;
        this.layout = layout;
        initial = layout.write();
        fill.setStyle(Paint.Style.FILL);
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        liveCode = contextCode;
        open(TouchLayout.contextKey(contextCode));
        // The note reads "3 lines skipped", "not understood" or "error: ...".
        if (layout.skipped() > 0 || layout.note().equals("not understood") || layout.note().startsWith("error"))
            warning = "LAYOUT FILE: " + layout.note().toUpperCase(Locale.ROOT);
        if (layout.newer()) say(NEWER);
        else if (warning != null) say(warning + " \u00b7 SAVING REPLACES THE FILE");
    }

    /** Edits a tier in the situation its sample spells out in full. */
    private void open(String tier) {
        chain = TouchLayout.chain(TouchLayout.sample(tier, pad.liveRoleBits()).key);
        at = Arrays.asList(chain).indexOf(tier);
        if (at < 0) at = chain.length - 1;
        sel = null;
        preview();
    }

    /** A full layout pass over the sample: only when the situation, tier or pedals change. */
    private void preview() {
        sample = TouchLayout.sample(chain[chain.length - 1], pad.liveRoleBits());
        int p = layout.pedals(chain, at + 1);
        pedalsOn = p >= 0 ? p == 1 : pad.pedalDefault(sample.sit);
        shown = pad.preview(sample, pedalsOn);
        arrange();
    }

    /** Places the controls, then the toolbar where fewer of them meet it. */
    private void arrange() {
        place();
        float[][] c = circles();
        top = TouchLayout.toolbarTop(c[0], c[1], c[2], w, h);
    }

    /** The controls of the edited tier in pixels, as the layout now places them. */
    private void place() {
        w = pad.getWidth();
        h = pad.getHeight();
        ctls.clear();
        String domain = TouchLayout.domain(chain[at]);
        for (int i = 0; i < shown.ids.length; ++i)
            if (shown.shown[i] && domain.equals(TouchLayout.builtInDomain(shown.ids[i])))
                put(shown.ids[i], i, shown.labels[i], shown.fr[i], false);
        for (TouchLayout.Def d : layout.defs(chain, at + 1)) {
            if (d.copy()) {
                int i = index(d.source());
                if (i >= 0) put(d.id, i, shown.labels[i], shown.fr[i], !shown.shown[i]);
            } else {
                int c = TouchLayout.cellId(d.action());
                String label = shown.cellLabels[c];
                put(d.id, -1, label == null || label.isEmpty() ? TouchLayout.actionLabel(d.action()) : label,
                        CELL_FR, !shown.cellShown[c]);
            }
        }
        if (find(sel) == null) sel = null;
    }

    private void put(String id, int src, String label, float fr, boolean dim) {
        TouchLayout.Look l = layout.resolve(chain, at + 1, id);
        Ctl c = new Ctl();
        c.id = id;
        c.src = src;
        c.label = label;
        // Definitions always carry a place, so only built-ins fall back to their home.
        c.x = (l.hasPlace ? l.x : shown.fx[src]) * w;
        c.y = (l.hasPlace ? l.y : shown.fy[src]) * h;
        c.r = pad.previewRadius(fr > 0 ? fr : CELL_FR, l.size);     // a source never shown has none
        c.dim = dim || l.hide;
        ctls.add(c);
    }

    private int index(String id) {
        for (int i = 0; i < shown.ids.length; ++i) if (shown.ids[i].equals(id)) return i;
        return -1;
    }

    private Ctl find(String id) {
        for (Ctl c : ctls) if (c.id.equals(id)) return c;
        return null;
    }

    /** The drawn circles as x, y and radius arrays, for the free-spot and toolbar rules. */
    private float[][] circles() {
        float[][] out = new float[3][ctls.size()];
        for (int k = 0; k < ctls.size(); ++k) {
            Ctl c = ctls.get(k);
            out[0][k] = c.x;
            out[1][k] = c.y;
            out[2][k] = c.r;
        }
        return out;
    }

    /** The default places of the arrow pad, in PAD_IDS order. */
    private float[] homes(boolean x) {
        float[] out = new float[4];
        for (int j = 0; j < 4; ++j) {
            int i = index(TouchLayout.PAD_IDS[j]);
            out[j] = i < 0 ? 0f : x ? shown.fx[i] : shown.fy[i];
        }
        return out;
    }

    private float[] bar() { return TouchLayout.toolbarRect(top, w, h); }

    private boolean dirty() { return !layout.write().equals(initial); }

    /** The toolbar: the tiers of the chain, the edits (0 where one does not apply, so the others
        keep their places), save and discard. */
    private int[][] rows() {
        int[] tiers = new int[chain.length + 1];
        for (int i = 0; i < chain.length; ++i) tiers[i] = TIER + i;
        tiers[chain.length] = OTHER;
        String tier = chain[at];
        boolean play = TouchLayout.PLAY.equals(TouchLayout.domain(tier));
        TouchLayout.Def d = sel == null ? null : layout.def(sel);
        int[] edits = sel == null
                ? new int[]{play ? ADD : 0, play && TouchLayout.drivable(sample.sit) ? PEDALS : 0, RESET_TIER, RESET_ALL}
                : new int[]{SMALLER, BIGGER, HIDE, TouchLayout.isCopyId(sel) || TouchLayout.builtInDomain(sel) != null
                        && !TouchLayout.NOT_COPYABLE.contains(sel) ? COPY : 0,
                        d != null && d.tier.equals(tier) ? DELETE : 0, layout.setsAt(tier, sel) ? RESET : 0};
        return new int[][]{tiers, edits, {SAVE, DISCARD}};
    }

    private String label(int act) {
        if (act >= TIER) return TouchLayout.tierLabel(chain[act - TIER]);
        if (act == HIDE && layout.resolve(chain, at + 1, sel).hide) return "SHOW";
        if (act == PEDALS) return pedalsOn ? "PEDALS ON" : "PEDALS OFF";
        return LABELS[act];
    }

    /** The toolbar action under a point, 0 between cells, -1 off the toolbar. */
    private int barAt(float x, float y) {
        float[] b = bar();
        if (x < b[0] || x >= b[2] || y < b[1] || y >= b[3]) return -1;
        int[][] rows = rows();
        int[] row = rows[Math.min(2, (int) ((y - b[1]) * 3 / (b[3] - b[1])))];
        return row[Math.min(row.length - 1, (int) ((x - b[0]) * row.length / (b[2] - b[0])))];
    }

    /** The picker rows: one per class, then the catch-all tiers, screens and menus; or the cells
        the sample shows, six a row. */
    private String[][] pickRows() {
        List<List<String>> rows = new ArrayList<>();
        if (adding) {
            List<String> cells = new ArrayList<>();
            for (int c = 1; c < shown.cellShown.length; ++c)
                if (shown.cellShown[c] && TouchLayout.cellName(c) != null) cells.add(TouchLayout.cellName(c));
            for (int k = 0; k < cells.size(); k += 6) rows.add(cells.subList(k, Math.min(cells.size(), k + 6)));
        } else {
            Map<String, List<String>> groups = new LinkedHashMap<>();
            for (String key : TouchLayout.contextKeys())
                for (String t : TouchLayout.chain(key)) {
                    String group = t.equals("all") || t.equals("gun")
                            || !TouchLayout.PLAY.equals(TouchLayout.domain(t)) ? "" : t.split("\\.")[0];
                    if (!groups.containsKey(group)) groups.put(group, new ArrayList<String>());
                    if (!groups.get(group).contains(t)) groups.get(group).add(t);
                }
            rows.addAll(groups.values());
        }
        String[][] out = new String[rows.size()][];
        for (int r = 0; r < out.length; ++r) out[r] = rows.get(r).toArray(new String[0]);
        return out;
    }

    private int pickCols() {
        int cols = 1;
        for (String[] row : pick) cols = Math.max(cols, row.length);
        return cols;
    }

    private float pickRowH() { return Math.min(h / pick.length, h * 0.12f); }

    private String pickAt(float x, float y) {
        float rh = pickRowH();
        int r = (int) Math.floor(y / rh);
        int k = (int) (x * pickCols() / w);
        return r >= 0 && r < pick.length && k >= 0 && k < pick[r].length ? pick[r][k] : null;
    }

    void sizeChanged() {
        finger = -1;
        dragging = false;
        arrange();
    }

    /** Follows the live scene until a tier is chosen by hand. */
    void livePoll() {
        if (picked || finger >= 0 || pick != null) return;
        int code = pad.liveContextCode();
        if (code == liveCode) return;
        liveCode = code;
        open(TouchLayout.contextKey(code));
        pad.invalidate();
    }

    boolean touch(MotionEvent e) {
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            finger = e.getPointerId(0);
            downX = lastX = e.getX();
            downY = lastY = e.getY();
            message = null;
            grabbed = dragging = false;
            downAct = pick == null ? barAt(downX, downY) : 0;
            under = null;
            if (pick == null) {
                float best = 1.3f;
                for (Ctl c : ctls) {
                    float d = (float) Math.hypot(downX - c.x, downY - c.y) / c.r;
                    if (d <= best) { best = d; under = c.id; }
                }
                // A control is picked on the press, so it can be dragged at once; under the
                // toolbar only once the press drags, so a tap there still reaches the toolbar.
                if (downAct < 0) grab();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            finger = -1;
            dragging = false;
        } else if (finger >= 0 && e.findPointerIndex(finger) >= 0) {
            // Only the first finger counts; the lift of the tap that opened the editor is ignored.
            int i = e.findPointerIndex(finger);
            lastX = e.getX(i);
            lastY = e.getY(i);
            if (Math.hypot(lastX - downX, lastY - downY) > 0.025f * h) {
                if (!grabbed && under != null) grab();
                dragging = grabbed;
            }
            boolean up = action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == i;
            if (up) {
                finger = -1;
                if (dragging) {
                    dragging = false;
                    drop(lastX - downX, lastY - downY);
                } else if (pick != null) {
                    String v = pickAt(lastX, lastY);
                    if (v == null) pick = null;
                    else if (v.equals(pickAt(downX, downY))) choose(v);
                } else if (downAct > 0 && barAt(lastX, lastY) == downAct) {
                    run(downAct);
                }
            }
        }
        pad.invalidate();
        return true;
    }

    private void grab() {
        String was = sel;
        sel = under;
        asked = 0;
        grabbed = sel != null;
        if (grabbed && !sel.equals(was)) pad.editorHaptic();
    }

    private void drop(float dx, float dy) {
        Ctl c = find(sel);
        asked = 0;
        int r = TouchLayout.PAD.contains(sel)
                ? layout.padMove(chain, at, dx / w, dy / h, homes(true), homes(false), w, h)
                : layout.moveTo(chain, at, sel, (c.x + dx) / w, (c.y + dy) / h,
                        c.src < 0 ? 0f : shown.fx[c.src], c.src < 0 ? 0f : shown.fy[c.src], w, h);
        if (r == TouchLayout.SNAPPED) {
            pad.editorHaptic();
            say("BACK TO THE INHERITED PLACE");
        } else if (r == TouchLayout.REFUSED) {
            say("IT CANNOT MOVE AT THIS TIER");
        }
        place();
    }

    private void choose(String v) {
        asked = 0;
        pick = null;
        if (!adding) {
            picked = true;
            open(v);
            return;
        }
        float[][] c = circles();
        float[] spot = TouchLayout.freeSpot(c[0], c[1], c[2], pad.previewRadius(CELL_FR, 100), w, h, bar());
        String id = layout.addAction(chain[at], v, spot[0] / w, spot[1] / h);
        if (id == null) say("NO MORE BUTTONS: " + TouchLayout.MAX_DEFS + " AT MOST");
        else sel = id;
        place();
    }

    private void run(int act) {
        boolean again = asked == act;
        asked = 0;
        String tier = chain[at];
        if (act >= TIER) {
            picked = true;
            at = act - TIER;
            sel = null;
            preview();
            return;
        }
        switch (act) {
            case OTHER:
            case ADD:
                adding = act == ADD;
                pick = pickRows();
                return;
            case SMALLER:
            case BIGGER: {
                int step = act == SMALLER ? -10 : 10;
                say((TouchLayout.PAD.contains(sel) ? layout.padSize(chain, at, step, homes(true), homes(false))
                        : layout.sizeStep(chain, at, sel, step)) + "%");
                break;
            }
            case HIDE: {
                int r = layout.toggleHide(chain, at, sel);
                say(r == TouchLayout.HIDDEN ? "HIDDEN" : r == TouchLayout.SHOWN ? "SHOWN"
                        : "IT CANNOT BE HIDDEN: " + TouchLayout.caption(sel));
                break;
            }
            case COPY: {
                Ctl c = find(sel);
                float[][] o = circles();
                // copySpot takes the place as fractions and everything else in pixels.
                float[] spot = TouchLayout.copySpot(c.x / w, c.y / h, c.r, o[0], o[1], o[2], w, h, bar());
                String id = layout.addCopy(tier, sel, spot[0] / w, spot[1] / h);
                if (id == null) say("NO MORE COPIES: " + TouchLayout.MAX_COPIES + " OF ONE, "
                        + TouchLayout.MAX_DEFS + " IN ALL");
                else sel = id;
                break;
            }
            case DELETE:
                layout.delete(sel);
                break;
            case RESET:
                layout.resetControl(tier, sel);
                break;
            case RESET_ALL:
                if (!again) {
                    asked = act;
                    say("TAP RESET ALL AGAIN TO CLEAR EVERY TIER");
                    return;
                }
                layout.resetAll();
                preview();
                return;
            case RESET_TIER:
                // The tier's pedal option goes too.
                layout.resetTier(tier);
                preview();
                return;
            case PEDALS: {
                // Like a size or a hide, a choice equal to the inherited one clears the tier's option.
                int q = layout.pedals(chain, at);
                boolean want = !pedalsOn, inherited = q >= 0 ? q == 1 : pad.pedalDefault(sample.sit);
                layout.setPedals(tier, want == inherited ? -1 : want ? 1 : 0);
                preview();
                return;
            }
            case SAVE:
                if (!dirty()) {
                    pad.stopEditor(null);
                } else if (layout.newer()) {
                    say(NEWER);
                } else if (warning != null && !again) {
                    asked = act;
                    say(warning + " \u00b7 SAVE AGAIN TO REPLACE THE FILE");
                } else if (pad.stopEditor(layout)) {
                    // The layout is the live one now and is left alone.
                    pad.editorNote("LAYOUT SAVED");
                }
                return;
            case DISCARD:
                pad.stopEditor(null);
                return;
        }
        place();
    }

    /** Closes what is open, then leaves, asking once before dropping unsaved edits. */
    void back() {
        boolean again = asked == BACK;
        asked = 0;
        if (pick != null) pick = null;
        else if (sel != null) sel = null;
        else if (dirty() && !again) {
            asked = BACK;
            say("UNSAVED EDITS: BACK AGAIN DROPS THEM, SAVE KEEPS THEM");
        } else pad.stopEditor(null);
        pad.invalidate();
    }

    void say(String message) {
        this.message = message;
        pad.invalidate();
    }

    void draw(Canvas canvas) {
        float stroke = Math.max(2f, h * 0.004f);
        line.setStrokeWidth(stroke);
        canvas.drawColor(Color.argb(140, 0, 0, 0));
        String tier = chain[at];
        boolean padDrag = dragging && TouchLayout.PAD.contains(sel);
        for (Ctl c : ctls) {
            boolean moving = dragging && (c.id.equals(sel) || padDrag && TouchLayout.PAD.contains(c.id));
            float x = c.x + (moving ? lastX - downX : 0f), y = c.y + (moving ? lastY - downY : 0f);
            pad.drawPreviewButton(canvas, x, y, c.r, c.label, c.dim ? 35 : 100);
            // A dot marks what this tier sets; the ring marks the selection.
            fill.setColor(Color.rgb(255, 210, 100));
            if (layout.setsAt(tier, c.id)) canvas.drawCircle(x + c.r * 0.7f, y - c.r * 0.7f, c.r * 0.15f, fill);
            line.setColor(Color.rgb(255, 210, 100));
            if (c.id.equals(sel)) canvas.drawCircle(x, y, c.r * 1.2f, line);
        }

        float[] b = bar();
        int[][] rows = rows();
        float rh = (b[3] - b[1]) / 3;
        fill.setColor(Color.argb(220, 16, 16, 16));
        canvas.drawRect(b[0], b[1], b[2], b[3], fill);
        for (int r = 0; r < 3; ++r) {
            float cw = (b[2] - b[0]) / rows[r].length;
            for (int k = 0; k < rows[r].length; ++k) {
                int act = rows[r][k];
                if (act != 0) cell(canvas, b[0] + k * cw, b[1] + r * rh, cw, rh, label(act),
                        act == TIER + at || act == asked, act >= TIER && layout.touches(chain[act - TIER]));
            }
        }
        String info = message != null ? message : info();
        if (info != null) {
            float ty = top ? b[3] + h * 0.03f : b[1] - h * 0.03f;
            fill.setColor(Color.argb(200, 16, 16, 16));
            canvas.drawRect(w * 0.05f, ty - h * 0.025f, w * 0.95f, ty + h * 0.025f, fill);
            text(canvas, info, w / 2, ty, w * 0.88f, h * 0.03f);
        }

        if (pick == null) return;
        canvas.drawColor(Color.argb(230, 0, 0, 0));
        float ph = pickRowH(), pw = w / pickCols();
        for (int r = 0; r < pick.length; ++r)
            for (int k = 0; k < pick[r].length; ++k) {
                String v = pick[r][k];
                cell(canvas, k * pw, r * ph, pw, ph, adding ? TouchLayout.actionLabel(v) : TouchLayout.tierLabel(v),
                        !adding && v.equals(tier), !adding && layout.touches(v));
            }
    }

    /** What the selection is and where its values come from. */
    private String info() {
        if (sel == null) return null;
        TouchLayout.Look l = layout.resolve(chain, at + 1, sel);
        String s = TouchLayout.caption(sel) + " \u00b7 " + l.size + "%";
        if (l.placeTier != null) s += " \u00b7 PLACED IN " + TouchLayout.tierLabel(l.placeTier);
        if (l.sizeTier != null) s += " \u00b7 SIZED IN " + TouchLayout.tierLabel(l.sizeTier);
        if (l.hide) s += " \u00b7 HIDDEN IN " + TouchLayout.tierLabel(l.hideTier);
        if (layout.setsDeeper(chain, at + 1, sel)) s += " \u00b7 ALSO SET DEEPER";
        return s;
    }

    private void cell(Canvas canvas, float x, float y, float cw, float ch, String label, boolean on, boolean mark) {
        float gap = Math.max(1f, ch * 0.05f);
        fill.setColor(on ? Color.argb(240, 150, 110, 30) : Color.argb(240, 48, 48, 48));
        canvas.drawRect(x + gap, y + gap, x + cw - gap, y + ch - gap, fill);
        text(canvas, label, x + cw / 2, y + ch / 2, cw * 0.9f, Math.min(h * 0.034f, ch * 0.45f));
        if (!mark) return;
        // A dot marks a tier that holds edits, its own or deeper ones.
        fill.setColor(Color.rgb(255, 210, 100));
        canvas.drawCircle(x + cw - gap - ch * 0.12f, y + gap + ch * 0.12f, ch * 0.08f, fill);
    }

    private void text(Canvas canvas, String s, float x, float y, float width, float size) {
        text.setTextSize(size);
        float tw = text.measureText(s);
        if (tw > width) text.setTextSize(size * width / tw);
        text.setColor(Color.rgb(255, 230, 160));
        canvas.drawText(s, x, y + text.getTextSize() * 0.35f, text);
    }

    /** One line for the log: the exception, its message and where it was thrown. */
    static String describe(Throwable t) {
        StackTraceElement[] stack = t == null ? null : t.getStackTrace();
        return t + (stack != null && stack.length > 0 ? " at " + stack[0] : "");
    }
}
