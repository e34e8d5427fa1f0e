/*
 * Static helpers that wrap primitives in protobuf wrapper builders and convert between protobuf
 * Timestamp and java.time types. They return builders, so callers can still change them or pass
 * them to message builders.
 */
package dorvebex;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.StringValue;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

public class Utils {

    public static BoolValue.Builder wrap(final boolean b) {
        return BoolValue.newBuilder().setValue(b);
    }

    public static StringValue.Builder wrap(final String s) {
        return StringValue.newBuilder().setValue(s);
    }

    public static Int32Value.Builder wrap(final int i) {
        return Int32Value.newBuilder().setValue(i);
    }

    public static Int32Value.Builder wrap(final long l) {
        // The cast keeps only the low 32 bits, so 4294967297L becomes 1 and 2147483648L becomes
        // -2147483648.
        return Int32Value.newBuilder().setValue((int)l);
    }

    public static Timestamp.Builder toTimestamp(final OffsetDateTime time) {
        return toTimestamp(time.toInstant());
    }

    public static Timestamp.Builder toTimestamp(final Instant instant) {
        final Timestamp.Builder time = Timestamp.newBuilder();
        time.setSeconds(instant.getEpochSecond());
        // Instant nanos always lie in 0 to 999,999,999, so they fit the Timestamp nanos field
        // unchanged.
        time.setNanos(instant.getNano());
        return time;
    }

    public static OffsetDateTime toOffsetDateTime(final TimestampOrBuilder time) {
        return toOffsetDateTime(time, ZoneOffset.UTC);
    }

    public static OffsetDateTime toOffsetDateTime(final TimestampOrBuilder time, final ZoneOffset zone) {
        final Instant instant = Instant.ofEpochSecond(time.getSeconds(), time.getNanos());
        // The zone only sets the offset used for display; the instant stays the same, and the
        // overload above uses UTC.
        return OffsetDateTime.ofInstant(instant, zone);
    }
}
