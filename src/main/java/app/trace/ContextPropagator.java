/*
 * Defines conversion between a SpanContext and bytes, with a package-visible default that ignores
 * content: decoding always yields SpanContext.EMPTY and encoding returns an empty array, both
 * rejecting null arguments through Preconditions.
 */
package app.trace;

import app.util.Preconditions;

import app.span.SpanContext;

public abstract class ContextPropagator {
    static final NoopContextPropagator DEFAULT = new NoopContextPropagator();

    public abstract SpanContext decode(byte[] bytes);

    public abstract byte[] encode(SpanContext spanContext);

    static ContextPropagator getDefault() {
        return DEFAULT;
    }

    private static final class NoopContextPropagator extends ContextPropagator {
        @Override
        public SpanContext decode(byte[] bytes) {
            Preconditions.checkNotNull(bytes, "bytes");
            return SpanContext.EMPTY;
        }

        @Override
        public byte[] encode(SpanContext spanContext) {
            Preconditions.checkNotNull(spanContext, "spanContext");
            // A new zero-length array is returned on each call.
            return new byte[0];
        }
    }
}
