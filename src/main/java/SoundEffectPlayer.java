/*
 * Keeps sound clips as byte arrays whose array index is the sound id, and builds a
 * javax.microedition.media Player for an id only when it is first played. At most maxPlayers
 * players stay open, and the least recently played one is closed to make room. Clips are added
 * through loadSound() or loadSoundRange(), which store the bytes and their type in mediaTypes;
 * play() picks the content type from that stored type. Players report back through playerUpdate(),
 * which turns their events into codes for the owning GameCanvas.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundEffectPlayer implements PlayerListener {
    /**
     * Ids of open players, most recently played at index 0; the last element is the one play()
     * evicts.
     */
    private Vector recentIds = new Vector();
    /**
     * Keyed by the byte array itself; arrays compare by identity, so each registered buffer maps
     * to its own type.
     */
    private Hashtable mediaTypes = new Hashtable();
    private int maxPlayers = 2;
    private Player[] players = new Player[0];
    private byte[][] sounds = new byte[0][];
    private int currentId = -1;
    private GameCanvas owner;
    public static int defaultBufferSize = 1024;

    public SoundEffectPlayer(GameCanvas gameCanvas) {
        this.owner = gameCanvas;
    }

    public void prepare() {
    }

    /**
     * A null data array throws on data.length and yields -1; other failures come back from
     * loadSoundRange() as -1 or -2.
     */
    public int loadSound(byte[] data, int type) {
        try {
            return loadSoundRange(data, 0, data.length, type);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Only types 1, 4 and 6 copy bytes; types 3 and 5 return -1 with nothing registered, and any
     * other type fails to register its null buffer. Returns -2 if copying or registering fails, e.g.
     * when offset plus length runs past data.
     */
    public int loadSoundRange(byte[] data, int dataOffset, int length, int soundType) {
        try {
            byte[] buffer = null;
            switch (soundType) {
                case 1:
                case 4:
                case 6:
                    buffer = new byte[length];
                    System.arraycopy(data, dataOffset, buffer, 0, length);
                    break;
                case 3:
                case 5:
                    return -1;
                default:
                    break;
            }
            return registerSound(buffer, soundType);
        } catch (Exception e2) {
            e2.printStackTrace();
            return -2;
        }
    }

    /**
     * Growing sounds by one also grows players by one, keeping every cached Player under its id, so
     * recentIds still names live players. Sound ids are indexes into sounds and stay stable.
     */
    private int registerSound(byte[] data, int soundType) throws Exception {
        byte[][] newArray = new byte[(sounds.length + 1)][];
        System.arraycopy(sounds, 0, newArray, 0, sounds.length);
        newArray[sounds.length] = data;
        sounds = newArray;
        Player[] newPlayers = new Player[sounds.length];
        System.arraycopy(players, 0, newPlayers, 0, players.length);
        players = newPlayers;
        mediaTypes.put(data, new Integer(soundType));
        return sounds.length - 1;
    }

    public void play(int sound, int loops) {
        Integer idKey = new Integer(sound);
        // Ids of -1 or -2 from a failed load, and the -1 defaults in PokerGame, stop here.
        if (!GameCanvas.soundEnabled || sound < 0) {
            return;
        }
        // Player.setLoopCount() rejects 0, so 0 is taken to mean -1, which plays indefinitely.
        if (loops == 0) {
            loops = -1;
        }
        if (GameCanvas.debugEnabled) {
            this.owner.debugText = "";
        }
        try {
            Player player;
            if (this.players[sound] == null || this.players[sound].getState() == Player.CLOSED) {
                if (GameCanvas.debugEnabled) {
                    this.owner.debugText = new StringBuffer().append(this.owner.debugText).append("size=").append(this.recentIds.size()).append(", ").toString();
                }
                // Evict the least recently used player when the pool is full
                if (this.recentIds.size() == this.maxPlayers && this.recentIds.indexOf(idKey) == -1) {
                    int evictedId = ((Integer) this.recentIds.elementAt(this.maxPlayers - 1)).intValue();
                    this.players[evictedId].close();
                    this.players[evictedId] = null;
                    this.recentIds.removeElementAt(this.maxPlayers - 1);
                    if (GameCanvas.debugEnabled) {
                        this.owner.debugText = new StringBuffer().append(this.owner.debugText).append("trash=").append(evictedId).append(", ").toString();
                    }
                }
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(this.sounds[sound]);
                // Types other than 1, 6 and 4 return here without creating a player or touching
                // recentIds.
                int mediaType = ((Integer) this.mediaTypes.get(this.sounds[sound])).intValue();
                if (mediaType == 1) {
                    player = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                } else if (mediaType == 6) {
                    player = Manager.createPlayer(byteArrayInputStream, "audio/amr");
                } else if (mediaType == 4) {
                    player = Manager.createPlayer(byteArrayInputStream, "audio/x-wav");
                } else {
                    return;
                }
                player.addPlayerListener(this);
                this.players[sound] = player;
                if (GameCanvas.debugEnabled) {
                    this.owner.debugText = new StringBuffer().append(this.owner.debugText).append("load=").append(sound).append(", ").toString();
                }
            } else {
                player = this.players[sound];
            }
            // Moving the id to the front marks it most recent, also when the player was reused.
            this.recentIds.removeElement(idKey);
            this.recentIds.insertElementAt(idKey, 0);
            // A started player is stopped first so start() restarts it, except on device model 38.
            if (player.getState() == Player.STARTED && this.owner.getGameId() != 38) {
                player.stop();
            }
            // Set on every play because a reused player may have been started with a different
            // count.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            if (GameCanvas.debugEnabled) {
                this.owner.debugText = new StringBuffer().append(this.owner.debugText).append(" buf=").toString();
                Enumeration elements = this.recentIds.elements();
                while (elements.hasMoreElements()) {
                    this.owner.debugText = new StringBuffer().append(this.owner.debugText).append(elements.nextElement()).append(", ").toString();
                }
                this.owner.debugText = new StringBuffer().append(this.owner.debugText).append(e.toString()).append(" id=").append(sound).toString();
            }
            e.printStackTrace();
        }
    }

    /**
     * Stops the player but leaves it open and cached, so the next play() reuses it; an exception
     * from stop() is ignored.
     */
    public void stop(int sound) {
        if (sound >= 0 && this.players[sound] != null) {
            try {
                this.players[sound].stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closes and drops every cached player and empties recentIds, so the next play() of any id
     * builds a fresh player.
     */
    public void stopAll() {
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                stop(i);
                this.players[i].close();
                this.players[i] = null;
            }
        }
        this.recentIds.removeAllElements();
    }

    public void setFullScreen(Canvas canvas, boolean on) {
        // Enters full-screen mode when on is set and leaves it otherwise.
        canvas.setFullScreenMode(on);
    }

    /**
     * Finds the id by scanning players for this exact object, so events from a player already
     * evicted and nulled find no id and are dropped. Both spellings of each event are matched; end
     * of media, stopped and started reach the owner as 2, 1 and 6.
     */
    public void playerUpdate(Player player, String event, Object obj) {
        int playerId = -1;
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] == player) {
                playerId = i;
                break;
            }
        }
        if (playerId != -1) {
            if (event.equals("END_OF_MEDIA") || event.equals("endOfMedia")) {
                this.owner.onSoundEvent(playerId, 2);
            } else if (event.equals("STOPPED") || event.equals("stopped")) {
                this.owner.onSoundEvent(playerId, 1);
            } else if (event.equals("STARTED") || event.equals("started")) {
                this.owner.onSoundEvent(playerId, 6);
            }
        }
    }

    public void setMaxPlayers(int max) {
        this.maxPlayers = max;
    }
}
