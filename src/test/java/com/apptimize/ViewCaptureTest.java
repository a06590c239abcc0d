package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The visual editor, through the start: capture of a resumed Activity's views, and changes kept on them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ViewCaptureTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private TextView text;
    private ProgressBar progress;
    private ComponentTree tree;

    @Before
    public void setUp() {
        // The views are laid out before the resume, on which the start's lifecycle manager hands the Activity to the tree.
        controller = Robolectric.buildActivity(Activity.class).create();
        activity = controller.get();
        LinearLayout layout = new LinearLayout(activity);
        text = new TextView(activity);
        text.setText("hello");
        progress = new ProgressBar(activity);
        layout.addView(text);
        layout.addView(progress);
        activity.setContentView(layout);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        tree = Apptimize.getCore().componentTree;
    }

    @Test
    public void capturesTheHierarchyAsTheNestedJsonTheCodeBuilds() throws Exception {
        ViewNode root = tree.getRootNode(activity);
        assertNotNull(root);
        assertNotNull(tree.getNode(text));
        assertNotNull(tree.getNode(progress));
        // The path of the text view runs from the Activity down through the decor view to it.
        assertEquals(activity.getClass(), tree.getNode(text).getChildDescriptors().get(0).type);
        assertEquals(TextView.class, tree.getNode(text).getChildDescriptors()
                .get(tree.getNode(text).getChildDescriptors().size() - 1).type);
        // Every key is a hidden "": each put replaces the last, so a view's JSON keeps one entry, the property list
        // that is put last; the text view's list holds the one property it can read (typeface style).
        JSONObject json = tree.getNode(text).toJson();
        assertEquals(1, json.length());
        assertEquals(1, json.getJSONArray("").length());
        assertEquals(1, root.toJson().length());
    }

    @Test
    public void aShotAskedForWhileTheActivityIsPausedIsTakenOfTheNextOneResumed() throws Exception {
        ScreenshotSender sender = (ScreenshotSender) Apptimize.getCore().liveLink.eventHandler;
        controller.pause();
        sender.requestShot();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(ListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the shot is handed on in the background; the link is down, so it waits there to be sent
        for (long deadline = System.currentTimeMillis() + 10000; sender.currentScreen == null && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(20);
        }
        sender.onDisconnected();
        assertEquals(ListActivity.class.getName(), sender.currentScreen);
    }

    @Test
    public void frameDiffFindsTheChangedRegionAndNoneWhenEqual() {
        FrameDiffTracker diff = ((ScreenshotSender) Apptimize.getCore().liveLink.eventHandler).diffTracker;
        Bitmap frame = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        assertEquals(new Rect(0, 0, 10, 8), diff.computeChangedRegion(frame));
        assertNull(diff.computeChangedRegion(frame));
        frame.setPixel(3, 4, Color.RED);
        frame.setPixel(5, 6, Color.BLUE);
        assertEquals(new Rect(3, 4, 6, 7), diff.computeChangedRegion(frame));
        assertEquals(new Rect(0, 0, 4, 4), diff.computeChangedRegion(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
    }

    // Robolectric's Typeface answers getStyle() but not isBold(), which TypefaceStyleAccessor reads.
    private static int style(TextView view) {
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }

    @Test
    public void changeIsAppliedOnTheUiThreadAndReappliedAfterTheHookedSetter() throws Exception {
        ViewProperty property = tree.registry.findHandler(text, "");
        // The setter's name is hidden, so registerAndBind found no method to hook; the test binds the platform's.
        Method setter = TextView.class.getMethod("setTypeface", Typeface.class, int.class);
        tree.registry.bindMethod(property, setter);
        tree.applyChanges(Collections.singletonList(new ViewChange(tree.getNode(text).getChildDescriptors(), "",
                Typeface.BOLD, null, null)));
        assertEquals(Typeface.NORMAL, style(text));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Typeface.BOLD, style(text));

        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        SdkController.fire(setter, text, new Object[]{Typeface.DEFAULT, Typeface.NORMAL}, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Typeface.BOLD, style(text));
    }

    @Test
    public void textColourKeepsItsTransparencyThroughItsJson() {
        ColorStateListConverter converter = new ColorStateListConverter();
        ColorStateList colour = converter.serialize(converter.deserialize(ColorStateList.valueOf(0x80FF0000)));
        assertEquals(0x80, Color.alpha(colour.getDefaultColor()));
    }
}
