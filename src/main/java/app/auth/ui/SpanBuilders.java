/*
 * Static helpers that apply optional attributes and a start time to an OpenTelemetry SpanBuilder,
 * returning the same builder so calls can be chained.
 */
package app.auth.ui;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.trace.SpanBuilder;

import j$.time.Instant;

import java.util.concurrent.TimeUnit;

/**
 * Collection of functions related to {@link SpanBuilder}.
 */
public abstract class SpanBuilders {
    public static SpanBuilder addAttributes(SpanBuilder target, Attributes attributes) {
        if (attributes == null || attributes.isEmpty())
            return target;
        attributes.forEach(new AttributeForwarder(target));
        return target;
    }

    public static SpanBuilder setStartTime(SpanBuilder spanBuilder, Instant value) {
        // Converts the Instant to epoch nanoseconds: 2 seconds plus 500 nanos gives 2,000,000,500;
        // a null value leaves the builder unchanged.
        return value == null ? spanBuilder :
                spanBuilder.setStartTimestamp(TimeUnit.SECONDS.toNanos(value.getEpochSecond()) + value.getNano(), TimeUnit.NANOSECONDS);
    }

    /**
     * The key is a raw AttributeKey, so the typed setAttribute call is unchecked.
     */
    @SuppressWarnings("unchecked")
    public static void setAttribute(SpanBuilder target, AttributeKey key, Object value) {
        target.setAttribute(key, value);
    }

}
