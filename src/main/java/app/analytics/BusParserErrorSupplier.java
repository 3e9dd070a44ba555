/*
 * Builds, on demand, the exception_text and xml_text parameters for a bus parser error log entry.
 */
package app.analytics;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BusParserErrorSupplier extends Lambda<Map<String, ? extends String>> implements Function0<Map<String, ? extends String>> {
    final String exceptionText;
    final String xmlText;

    /**
     * reportParseError has already turned a null exception or null XML into the text "null" before
     * these strings arrive.
     */
    public final Map<String, String> invoke() {
        return MapsKt.mapOf(TuplesKt.to("exception_text", exceptionText), TuplesKt.to("xml_text", xmlText));
    }

    BusParserErrorSupplier(String exceptionText, String xmlText) {
        super(0);
        this.exceptionText = exceptionText;
        this.xmlText = xmlText;
    }
}
