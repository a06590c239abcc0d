/*
 * Answers the live link's session events by capturing the Activity in front and sending a
 * screenshot message. A capture draws the window's decor view into a bitmap on the calling thread,
 * optionally together with the tracked hierarchy as JSON, then hands both to the shared scheduler.
 * sendShot records the screen and mode and stores a retry task before its first run, so RetryTimer
 * can repeat the latest send. buildShotMessage asks FrameDiffTracker for the region changed since
 * the last frame and encodes only that region as Base64 PNG; connects and requests take full
 * shots, data changes screen-only updates.
 */
package com.apptimize;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The visual editor's session handler on the live link: on request it captures the Activity in front (a
 * screenshot of the changed region, with the tracked view hierarchy) and sends it; image data that the
 * editor sends goes to the image loader.
 */
class ScreenshotSender implements EventHandler {
    static final String TAG = ScreenshotSender.class.getSimpleName();
    // The keys of a screenshot message are hidden strings: index, screen, left, top, right, bottom, image, views.
    private static final String[] keys = {"", "", "", "", "", "", "", ""};

    final LiveLink link;
    final Dispatcher dispatcher;
    final ComponentTree tree;
    final ImageLoader imageLoader;
    /**
     * Locked on itself while computing, so concurrent builds compare frames one at a time.
     */
    final FrameDiffTracker diffTracker = new FrameDiffTracker();
    final RetryTimer retryTimer = new RetryTimer();
    /**
     * Reset to 0 on every disconnect, under this object's lock.
     */
    int shotIndex;
    String currentScreen;
    /**
     * True for screen-only updates: an unchanged frame is then not sent at all, while a full shot
     * still goes out with an empty region.
     */
    private boolean changedOnly;

    ScreenshotSender(LiveLink link, Dispatcher dispatcher, ComponentTree tree, ImageLoader imageLoader) {
        this.link = link;
        this.dispatcher = dispatcher;
        this.tree = tree;
        this.imageLoader = imageLoader;
    }

    /** Captures the Activity in front with its view hierarchy, once it is resumed. */
    void requestShot() {
        new ScheduleActivityTask(this, dispatcher).run();
    }

    /** Captures the screen alone; it is sent where it changed. */
    void requestUpdate() {
        new SchedulePostTask(this, dispatcher).run();
    }

    private static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Clamped to 1 because createBitmap rejects a zero size, as a view not yet laid out
        // reports 0 by 0.
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing reads the live view tree, so it happens here on the calling thread before the
        // bitmap moves to the scheduler.
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** On the UI thread: screenshot and hierarchy, encoded and sent in the background. */
    static void captureWithHierarchy(ScreenshotSender owner, Activity activity) {
        JSONArray hierarchy = new JSONArray();
        // With no tracked root for this Activity the hierarchy stays an empty array, but the shot
        // is still sent.
        ViewNode root = owner.tree.getRootNode(activity);
        if (root != null) {
            hierarchy.put(root.toJson());
        }
        // Only the finished bitmap and JSON pass to the scheduler thread, so no view is read off
        // the calling thread here.
        Scheduling.scheduler.execute(new ShotHierarchyTask(owner, activity, draw(activity), hierarchy));
    }

    /** On the UI thread: screenshot alone. */
    static void captureScreen(ScreenshotSender owner, Activity activity) {
        Scheduling.scheduler.execute(new ShotActivityTask(owner, activity, draw(activity)));
    }

    static void sendShot(ScreenshotSender owner, Activity activity, Bitmap bitmap, JSONArray hierarchy, boolean changedOnly) {
        ShotRetryTask task = new ShotRetryTask(owner, bitmap, hierarchy);
        // Screen, mode and retry task are set under the sender's lock, the same lock
        // onDisconnected takes to clear the task.
        synchronized (owner) {
            owner.currentScreen = activity.getClass().getName();
            owner.changedOnly = changedOnly;
            owner.retryTimer.setTask(task);
        }
        // The first attempt runs right away on this thread; the stored task lets RetryTimer repeat
        // it later.
        task.run();
    }

    /** The message of one screenshot: the changed region as PNG; null when nothing changed. */
    static JSONObject buildShotMessage(ScreenshotSender owner, Bitmap bitmap, String screen, int index, JSONArray hierarchy) throws ShotRetryException {
        // Thrown before the frame is diffed, so a failed attempt does not use up the change and a
        // retry still finds it.
        if (!owner.link.isReady()) {
            throw new ShotRetryException(screen);
        }
        Rect changed;
        synchronized (owner.diffTracker) {
            changed = owner.diffTracker.computeChangedRegion(bitmap);
        }
        // Null means nothing changed: updates are dropped, and full shots go out with an empty
        // rectangle and no image so the hierarchy still arrives.
        if (changed == null) {
            if (owner.changedOnly) {
                return null;
            }
            changed = new Rect(0, 0, 0, 0);
        }
        try {
            JSONObject data = new JSONObject();
            data.put(keys[0], index);
            data.put(keys[1], screen);
            data.put(keys[2], changed.left);
            data.put(keys[3], changed.top);
            data.put(keys[4], changed.right);
            data.put(keys[5], changed.bottom);
            if (!changed.isEmpty()) {
                // Worked case: a change with left 10, top 20, right 110 and bottom 70 crops a 100
                // by 50 region starting at (10, 20).
                Bitmap region = Bitmap.createBitmap(bitmap, changed.left, changed.top, changed.width(), changed.height());
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality argument is ignored for lossless PNG.
                region.compress(Bitmap.CompressFormat.PNG, 100, png);
                data.put(keys[6], Base64Encoder.encode(png.toByteArray()));
            }
            if (hierarchy != null) {
                data.put(keys[7], hierarchy);
            }
            return data;
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, screen, e);
            return null;
        }
    }

    static void sendMessage(ScreenshotSender owner, JSONObject data) {
        owner.link.sendMessage(data);
    }

    @Override
    public void onConnected() {
        // A new connection gets a full shot, with the hierarchy, rather than an update.
        requestShot();
    }

    @Override
    public void onRequest(JSONObject json) {
        requestShot();
    }

    @Override
    public void onChanged() {
        requestUpdate();
    }

    @Override
    public void onMessage(JSONObject json) {
        // Image data goes to the loader without touching any capture state.
        imageLoader.onMessage(json);
    }

    @Override
    public void onDisconnected() {
        // Clearing the task stops RetryTimer from resending a shot from the old connection; the
        // index starts again at 0.
        synchronized (this) {
            shotIndex = 0;
            retryTimer.setTask(null);
        }
    }

    @Override
    public void onDataUpdated(JSONObject json) {
        requestUpdate();
    }

    @Override
    public void onDataRefreshed(JSONObject json) {
        requestUpdate();
    }

    @Override
    public void onDataStored(JSONObject json) {
        ApptimizeLogger.debug(TAG, String.valueOf(json));
    }

    @Override
    public void onError(JSONObject json) {
        ApptimizeLogger.warning(TAG, String.valueOf(json));
    }

    @Override
    public void onWarning(JSONObject json) {
        ApptimizeLogger.warning(TAG, String.valueOf(json));
    }
}
