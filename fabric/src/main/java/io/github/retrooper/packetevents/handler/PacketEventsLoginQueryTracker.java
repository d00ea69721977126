/*
 * Keeps, per Netty channel, the login query ids still awaiting an answer, each with the channel
 * name it was sent on. The map lives in a channel attribute. It is created on the first track,
 * read by consume and emptied by clear. Because consume removes the entry, a tracked id can be
 * matched once.
 */
package io.github.retrooper.packetevents.handler;

import io.netty.channel.Channel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
@ApiStatus.Internal
public final class PacketEventsLoginQueryTracker {
    public static final AttributeKey<ConcurrentMap<Integer, LoginQuery>> TRACKED_QUERIES =
            AttributeKey.valueOf("packetevents:login_queries");
    private static final int MAX_TRACKED_IDS = 256;

    private PacketEventsLoginQueryTracker() {
    }

    /**
     * Returns false when 256 entries are already held or the id is already tracked; in both cases
     * the existing entries stay unchanged.
     */
    public static boolean track(final Channel channel, final int queryId, final String queryChannel) {
        final ConcurrentMap<Integer, LoginQuery> queries = getOrCreate(channel);
        if (queries.size() >= MAX_TRACKED_IDS) {
            return false;
        }
        return queries.putIfAbsent(queryId, new LoginQuery(queryId, queryChannel)) == null;
    }

    public static @Nullable LoginQuery consume(final Channel channel, final int queryId) {
        final ConcurrentMap<Integer, LoginQuery> queries = get(channel);
        if (queries == null) {
            return null;
        }
        return queries.remove(queryId);
    }

    /**
     * The map stays attached to the channel; only its entries are removed.
     */
    public static void clear(final Channel channel) {
        final ConcurrentMap<Integer, LoginQuery> queries = get(channel);
        if (queries != null) {
            queries.clear();
        }
    }

    private static @Nullable ConcurrentMap<Integer, LoginQuery> get(final Channel channel) {
        return channel.attr(TRACKED_QUERIES).get();
    }

    private static ConcurrentMap<Integer, LoginQuery> getOrCreate(final Channel channel) {
        final Attribute<ConcurrentMap<Integer, LoginQuery>> attribute = channel.attr(TRACKED_QUERIES);
        final ConcurrentMap<Integer, LoginQuery> queries = attribute.get();
        if (queries != null) {
            return queries;
        }
        final ConcurrentMap<Integer, LoginQuery> created = new ConcurrentHashMap<>();
        // setIfAbsent settles a race between two creators, so both use whichever map was stored
        // first.
        final ConcurrentMap<Integer, LoginQuery> existing = attribute.setIfAbsent(created);
        return existing != null ? existing : created;
    }

    public record LoginQuery(int queryId, String channel) {
    }
}
