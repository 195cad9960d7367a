/*
 * Inflates the widget screen and checks that CheckableImageView's checked flag, drawable state and
 * shown color move together, and when listeners fire. Each test records click and checked-change
 * callbacks in calls, in the order they run. A click toggles the view at once, but the listeners
 * run only once the main looper is idled, the click listener first. setChecked and toggle change
 * the state without notifying either listener.
 */
package com.draravan.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;

import com.renrorex.scanner.widget.CheckableImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckableImageViewTest {
    /**
     * Solid colors expected of the current drawable in the checked and unchecked states.
     */
    private static final int CHECKED_COLOR = 0xFF2E7D32;
    private static final int UNCHECKED_COLOR = 0xFF9E9E9E;

    private final List<String> calls = new ArrayList<>();

    private CheckableImageView startScreen() {
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        final CheckableImageView view = activity.findViewById(R.id.checkable);
        // The click listener records isChecked, which shows whether the toggle had already
        // happened when it ran.
        view.setOnClickListener(v -> calls.add("click " + view.isChecked()));
        view.setOnCheckedChangeListener((button, checked) -> calls.add("checked " + checked));
        return view;
    }

    private static int shownColor(CheckableImageView view) {
        // getCurrent returns the drawable picked for the view's current state; the cast requires
        // it to be a GradientDrawable.
        return ((GradientDrawable) view.getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    private static boolean stateChecked(CheckableImageView view) {
        // True when state_checked is in the drawable state, the state that picks the checked
        // color.
        return Arrays.stream(view.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked);
    }

    @Test
    public void clickTogglesAndThenCallsBothListeners() {
        CheckableImageView view = startScreen();
        assertEquals(UNCHECKED_COLOR, shownColor(view));

        assertTrue(view.performClick());
        assertTrue(view.isChecked());
        assertTrue(stateChecked(view));
        assertEquals(CHECKED_COLOR, shownColor(view));
        // Right after performClick the state and color have changed but neither listener has run
        // yet.
        assertTrue("listeners run after the click", calls.isEmpty());

        // Idling the main looper lets both listeners run, click first and seeing the new state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("click true", "checked true"), calls);

        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isChecked());
        assertEquals(UNCHECKED_COLOR, shownColor(view));
        assertEquals(Arrays.asList("click true", "checked true", "click false", "checked false"), calls);
    }

    @Test
    public void setCheckedAndToggleCallNoListener() {
        CheckableImageView view = startScreen();
        view.setChecked(true);
        assertTrue(stateChecked(view));
        assertEquals(CHECKED_COLOR, shownColor(view));
        view.toggle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isChecked());
        assertFalse(stateChecked(view));
        assertEquals(UNCHECKED_COLOR, shownColor(view));
        // Neither setChecked nor toggle notified a listener, even after the looper was idled.
        assertTrue(calls.isEmpty());
    }
}
