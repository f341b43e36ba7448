package allen.town.focus.reader;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Stateless Play services OnCompleteListener, shared through INSTANCE; whenever a Task finishes,
 * whether it succeeded or failed, it passes the task to MyApp.handleFcmToken.
 */
public final class TaskCompleteListener  implements OnCompleteListener {
    public static final TaskCompleteListener INSTANCE = new TaskCompleteListener();

    private TaskCompleteListener() {
    }

    @Override
    public final void onComplete(Task task) {
        MyApp.handleFcmToken(task);
    }
}
