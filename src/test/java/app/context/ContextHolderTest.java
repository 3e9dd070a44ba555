/*
 * Checks that ContextHolder hands the attached context to its listeners, whether they are added
 * before or after attach, in the order they were added.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContextHolderTest {
    @Test
    public void aLateListenerIsNotifiedAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        ContextHolder holder = new ContextHolder();
        List<String> calls = new ArrayList<>();
        holder.addListener(c -> calls.add("early"));
        // Attaching calls the early listener; the late one, added afterwards, must be called
        // inside addListener itself, so the list already holds both entries when the assertion
        // runs.
        holder.attach(context);
        holder.addListener(c -> {
            assertSame(context, c);
            calls.add("late");
        });
        assertEquals(List.of("early", "late"), calls);
    }
}
