/*
 * Tests the parsing and bookkeeping rules directly, with no pipeline. Bodies are built by hand,
 * and the tracker is given a bare EmbeddedChannel, since it only keys its entries by channel.
 */
package io.github.retrooper.packetevents;

import static io.github.retrooper.packetevents.Host.writeString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.retrooper.packetevents.handler.LoginQueryBody;
import io.github.retrooper.packetevents.handler.PacketEventsLoginQueryTracker;
import io.github.retrooper.packetevents.handler.PacketEventsLoginQueryTracker.LoginQuery;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;

/**
 * What the login query tracking rests on: a body it can't parse is skipped, and the tracker
 * keeps at most 256 ids, each the first time it was seen.
 */
class LoginQueryRulesTest {

    @Test
    void malformedBodiesParseToNull() {
        // Query id 7 is followed by 0x85, whose continuation bit promises a byte that never comes.
        ByteBuf truncated = Unpooled.buffer().writeByte(7).writeByte(0x85);
        // Five 0xFF bytes carry the VarInt past its five-byte limit before the closing 0 arrives.
        ByteBuf oversizedVarInt = Unpooled.buffer().writeBytes(new byte[] {-1, -1, -1, -1, -1, 0});
        // The string length says 5, but only one byte is left.
        ByteBuf longerThanLeft = Unpooled.buffer().writeByte(7).writeByte(5).writeByte('a');
        for (ByteBuf body : new ByteBuf[] {truncated, oversizedVarInt, longerThanLeft}) {
            assertNull(LoginQueryBody.parse(body));
            // On failure the reader index stays where it started.
            assertEquals(0, body.readerIndex());
        }
        // A well-formed body needs nothing after the channel string to parse.
        assertEquals(new LoginQueryBody(7, "a:b"), LoginQueryBody.parse(writeString(Unpooled.buffer().writeByte(7), "a:b")));
    }

    @Test
    void trackerKeepsTheFirstOfAnIdAndAtMost256() {
        EmbeddedChannel channel = new EmbeddedChannel();
        assertTrue(PacketEventsLoginQueryTracker.track(channel, 0, "first:query"));
        // A repeated id is refused, so the first channel name stays.
        assertFalse(PacketEventsLoginQueryTracker.track(channel, 0, "second:query"));
        for (int queryId = 1; queryId < 256; queryId++) {
            assertTrue(PacketEventsLoginQueryTracker.track(channel, queryId, "some:query"));
        }
        // Ids 0 to 255 fill all 256 slots, so a new id 256 is refused, while id 0 still holds its
        // first name.
        assertFalse(PacketEventsLoginQueryTracker.track(channel, 256, "some:query"));
        assertEquals(new LoginQuery(0, "first:query"), PacketEventsLoginQueryTracker.consume(channel, 0));
    }

}
