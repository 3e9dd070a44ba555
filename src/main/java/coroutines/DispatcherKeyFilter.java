package coroutines;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Returns the given context element as a TaskDispatcher, or null if it is none.
 */
final class DispatcherKeyFilter extends Lambda<TaskDispatcher> implements Function1<CoroutineContext.Element, TaskDispatcher> {
    /**
     * Stateless, so TaskDispatcher.Key shares this single instance.
     */
    public static final DispatcherKeyFilter INSTANCE = new DispatcherKeyFilter();
    DispatcherKeyFilter() {
        super(1);
    }

    @Override
    public final TaskDispatcher invoke(CoroutineContext.Element element) {
        // Any element that is not a dispatcher maps to null instead of throwing.
        return element instanceof TaskDispatcher ? (TaskDispatcher) element : null;
    }
}
