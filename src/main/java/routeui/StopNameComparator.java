/*
 * Orders stops by name with Kotlin's compareValues, where a null name sorts first; each compared
 * object must be a StopInfo.
 */
package routeui;

import kotlin.comparisons.ComparisonsKt;
import routedata.StopInfo;

import java.util.Comparator;

/**
 * Comparator that orders stops by their names.
 */
public final class StopNameComparator<T> implements Comparator {

    @Override
    public final int compare(Object lhs, Object rhs) {
        return ComparisonsKt.compareValues(
                ((StopInfo) lhs).getName(), ((StopInfo) rhs).getName()
        );
    }
}
