/*
 * Checks the screen's first state after open(): title, four rows, empty player and hidden ad. It
 * also checks the app's own views: AspectRatioImageView sizing, the recycler dropping its adapter
 * when detached, and Glide's decode format. imageView builds each view from an attribute set and
 * gives it a 200×100 drawable, so every expected size in the measuring test follows from a 2:1
 * width-to-height ratio.
 */
package com.elvezo.momolandtopsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen starts with its rows and controls, and its own views behave as their layouts ask.
 */
public class ScreenTest extends ScreenTestBase {

    @Test
    public void startShowsTheTrackListAndTheControls() {
        open();
        assertEquals("Top Songs", activity.getSupportActionBar().getTitle().toString());
        // Rows 0 to 3, with row 3 the stream Tone Radio.
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("First Tone", ((android.widget.TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tone Radio", ((android.widget.TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // With no track loaded, the total time shows as zero minutes and seconds.
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // option() runs onPrepareOptionsMenu first, so this is the visibility the screen chooses,
        // not the menu's default.
        assertTrue(option(R.id.refresh).isVisible());
    }

    /**
     * fit takes "width", "height" or "width|height". A non-null widthRatio also names the recycler
     * id as the ancestor whose width, times the ratio, caps the view's width.
     */
    private AspectRatioImageView imageView(String fit, String widthRatio) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            attributes.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attributes.build();
        // The activity is only built, not set up, which is enough to give the view a themed
        // context.
        AspectRatioImageView view = new AspectRatioImageView(Robolectric.buildActivity(Audio358315.class).get(), set);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int widthMode, int height, int heightMode) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void aspectRatioImageViewMeasuresToItsDrawable() {
        AspectRatioImageView fitWidth = imageView("width", null);
        // Width fixed at 300 and height free: 300 × 100 / 200 = 150.
        measure(fitWidth, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(150, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitHeight = imageView("height", null);
        // Height fixed at 300 gives width 300 × 200 / 100 = 600, which fits within the AT_MOST
        // 1000.
        measure(fitHeight, 1000, MeasureSpec.AT_MOST, 300, MeasureSpec.EXACTLY);
        assertEquals(600, fitHeight.getMeasuredWidth());

        AspectRatioImageView both = imageView("width|height", null);
        // Both sides are capped at 300. Width is the binding limit: 300 wide gives 150 high, under
        // the 300 cap.
        measure(both, 300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Half of an ancestor 400 wide caps the width at 200.
        AspectRatioImageView capped = imageView("width", "0.5");
        FrameLayout ancestor = new FrameLayout(capped.getContext());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        ancestor.addView(capped);
        // Although the spec asks for exactly 300, the width is held to 400 × 0.5 = 200, so the
        // height is 200 × 100 / 200 = 100.
        measure(capped, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        assertEquals(100, capped.getMeasuredHeight());

        // In a window where no ancestor has the id, the walk ends at the root and caps nothing.
        open();
        AspectRatioImageView unmatched = imageView("width", "0.5");
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(unmatched);
        measure(unmatched, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
        // 150 is the same as the uncapped fit-width case, so no ratio was applied.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        open();
        RecyclerView recycler = recycler();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        assertTrue(adapter != null);
        ((FrameLayout) activity.findViewById(android.R.id.content)).removeAllViews();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideTakesItsDecodeFormatFromTheManifestsModule() {
        // Glide.get builds the singleton from the application context.
        Glide glide = Glide.get(Robolectric.buildActivity(Audio358315.class).get().getApplicationContext());
        // The field is private, so it is read by name with ReflectionHelpers. assertSame fits
        // because DecodeFormat is an enum.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
