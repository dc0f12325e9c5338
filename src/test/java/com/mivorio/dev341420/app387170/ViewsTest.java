/*
 * These Robolectric tests cover three custom views inside a set-up activity. The first checks how
 * TintableImageView turns a tint list and mode into a color filter that follows pressed state. The
 * second checks that SlidingPanel fades out over its configured duration and restores hidden. The
 * third checks that MaxTextureSizeLinearLayout records into TextureLimits the limits of only the
 * first hardware canvas it draws on.
 */
package com.mivorio.dev341420.app387170;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsFromItsAttributeAndFollowsState() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.imageTint, "#ff0000").build());
        // With only the imageTint attribute, the expected mode is SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        // State lists match in order. The first entry needs pressed and the empty set matches
        // anything, so unpressed gives GREEN and pressed gives BLUE.
        ColorStateList pressable = new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.BLUE, Color.GREEN});
        view.setTint(pressable, PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null list clears the filter whatever mode is passed.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOutForItsDurationAndStaysHiddenWhenRestored() {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "120").build());
        // Hierarchy state is keyed by view id, so without an id nothing would be saved.
        panel.setId(1);
        activity.setContentView(panel);
        panel.hide();
        assertEquals(120, panel.getAnimation().getDuration());
        // Still visible while animating; GONE is expected only after the animation ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        // 200 ms is past the 120 ms duration, so the end of the animation has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> saved = new SparseArray<>();
        panel.saveHierarchyState(saved);
        // The state goes through a Parcel so it must survive real parceling, not only an in-memory
        // copy.
        Parcel parcel = Parcel.obtain();
        parcel.writeSparseArray(saved);
        parcel.setDataPosition(0);
        // Built without panelDuration but with the same id 1, so the saved entry is found on
        // restore.
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(1);
        restored.restoreHierarchyState(parcel.readSparseArray(SlidingPanel.class.getClassLoader()));
        assertEquals(View.GONE, restored.getVisibility());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOfItsFirstHardwareCanvas() {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(new MaxTextureSizeLinearLayout(activity, null));
        parent.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 50, 50);
        // The first draw reports 4096 by 2048. The 8 by 8 draw after it must not replace those
        // values.
        parent.draw(hardwareCanvas(4096, 2048));
        parent.draw(hardwareCanvas(8, 8));
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
    }

    private static Canvas hardwareCanvas(int maxWidth, int maxHeight) {
        // A plain bitmap canvas is not hardware accelerated. This subclass reports acceleration
        // and the chosen maxima, and its 50 by 50 bitmap matches the layout size.
        return new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)) {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return maxWidth; }
            @Override public int getMaximumBitmapHeight() { return maxHeight; }
        };
    }
}
