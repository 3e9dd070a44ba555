/*
 * Checks that ResourceCompat resolves a framework drawable to a non-null value and a framework
 * colour to a ColorStateList that varies by state, using the bare Application context of the test
 * runner.
 */
package app.resources;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceCompatTest {
    @Test
    public void returnsADrawableAndAColourStateList() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(ResourceCompat.getDrawable(context, android.R.drawable.ic_menu_search));
        assertTrue(ResourceCompat.getColorStateList(context, android.R.color.primary_text_dark).isStateful());
    }
}
