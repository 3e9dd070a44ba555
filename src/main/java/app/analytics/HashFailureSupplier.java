/*
 * Builds, on demand, the name, expected_hash and calculated_hash parameters for an update hash
 * failure error.
 */
package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class HashFailureSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final String calculatedHash;
    final String expectedHash;
    final String name;

    public final Map<String, String> invoke() {
        return MapsKt.mapOf(TuplesKt.to("name", name), TuplesKt.to("expected_hash", expectedHash), TuplesKt.to("calculated_hash", calculatedHash));
    }

    /**
     * logHashFailure skips a null name and replaces null hashes with "null" before constructing
     * this.
     */
    HashFailureSupplier(String name, String expectedHash, String calculatedHash) {
        super(0);
        this.name = name;
        this.expectedHash = expectedHash;
        this.calculatedHash = calculatedHash;
    }
}
