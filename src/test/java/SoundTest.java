/*
 * Checks the sound player behind the canvas: one player for each sound id, the least recently
 * played one closed to make room, every player closed at a game start, a fresh player for a clip
 * that has ended, -1 for an unknown name, and entries looked up by name in a packed audio index.
 * The players array and the recentIds list are read by reflection, so the tests see which players
 * are open and in what order ids were last played.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    private static Player[] players() {
        return (Player[]) Emulator.field(GameCanvas.sound, "players");
    }

    @Test
    public void theLeastRecentlyPlayedPlayerMakesRoomAndAGameStartClosesThemAll() throws Exception {
        Emulator e = new Emulator();
        SoundEffectPlayer sound = GameCanvas.sound;
        int click = e.menu.getSoundId("click");
        int thwump = e.menu.getSoundId("thwump");
        // A name asked for again gives the same id.
        assertEquals(thwump, e.menu.getSoundId("thwump"));
        sound.play(click, 1);
        sound.play(thwump, 1);
        Player first = players()[click];
        // a sound loaded after others have played keeps their players, so they can still make room
        int smart = e.menu.getSoundId("smart");
        assertSame(first, players()[click]);
        // The list holds two ids here, so playing a third closes the player of click, the least
        // recently played, and clears its slot.
        sound.play(smart, 1);
        assertNull(players()[click]);
        assertEquals(Player.CLOSED, first.getState());
        assertEquals("[" + smart + ", " + thwump + "]", Emulator.field(sound, "recentIds").toString());
        // Playing an id again moves it to the front of the list.
        sound.play(thwump, 1);
        assertEquals("[" + thwump + ", " + smart + "]", Emulator.field(sound, "recentIds").toString());
        // an AMR clip is kept as a sound of its own, as WAV and MIDI are
        assertTrue(sound.loadSound(new byte[8], 6) > smart);
        assertNotNull(players()[smart]);
        // Starting a game closes and clears every player.
        e.newGame(0);
        for (int i = 0; i < players().length; i++) {
            assertNull(players()[i]);
        }
    }

    @Test
    public void aClipThatHasEndedPlaysAgainOnANewPlayer() throws Exception {
        Emulator e = new Emulator();
        int click = e.menu.getSoundId("click");
        GameCanvas.sound.play(click, 1);
        Player ended = players()[click];
        // Waits up to 300 sleeps of 10 ms for the ended clip's player to close.
        for (int i = 0; i < 300 && ended.getState() != Player.CLOSED; i++) {
            Thread.sleep(10);
        }
        assertEquals(Player.CLOSED, ended.getState());
        GameCanvas.sound.play(click, 1);
        assertNotSame(ended, players()[click]);
        // play makes a new player instead of reusing the closed one.
        assertNotEquals(Player.CLOSED, players()[click].getState());
    }

    @Test
    public void anUnknownNameGivesMinusOneAndPlaysNothing() throws Exception {
        Emulator e = new Emulator();
        assertEquals(-1, e.menu.getSoundId("applause"));
        Vector played = (Vector) Emulator.field(GameCanvas.sound, "recentIds");
        // Id -1 plays nothing, so it is not recorded as played.
        GameCanvas.sound.play(-1, 1);
        assertEquals(0, played.size());
    }

    @Test
    public void anAudioEntryIsFoundByNameWithItsOffsetCountedFromTheEndOfTheEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // entries of 10 bytes plus the name; "bc" lies past the rest of the index and the data of "a"
        out.writeShort(1);
        out.writeBytes("a");
        out.writeInt(12);
        out.writeInt(2);
        out.writeShort(2);
        out.writeBytes("bc");
        out.writeInt(2);
        out.writeInt(3);
        // Trace: "a" ends at byte 11, and 11 + 12 = 23 gives "xy"; "bc" ends at 23, and 23 + 2 =
        // 25 gives "pqr".
        out.writeBytes("xypqr");
        byte[] index = bytes.toByteArray();
        assertArrayEquals("pqr".getBytes(), GameMenu2.findAudioEntry(new ByteArrayInputStream(index), "bc"));
        assertArrayEquals("xy".getBytes(), GameMenu2.findAudioEntry(new ByteArrayInputStream(index), "a"));
    }
}
