package allen.town.focus.reader.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Test
    public void deliversOnlyTheObservedTypeOnTheMainThread() throws Exception {
        EventBus bus = new EventBus();
        List<Object> seen = new ArrayList<>();
        List<Thread> threads = new ArrayList<>();
        bus.observe(UrlEvent.class).subscribe(e -> {
            seen.add(e);
            threads.add(Thread.currentThread());
        });

        Thread poster = new Thread(() -> {
            bus.post(new NightModeEvent());
            bus.post(new UrlEvent("https://example.org/"));
        });
        poster.start();
        poster.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, seen.size());
        assertEquals(Looper.getMainLooper().getThread(), threads.get(0));
        assertNotSame(poster, threads.get(0));
    }
}
