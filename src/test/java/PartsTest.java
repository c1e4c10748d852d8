/*
 * Checks the game's building blocks one at a time inside the running game. These are the mode
 * stack's queued changes, the record store and its index, text and table files, font wrapping and
 * menu layout, pausable timers, the image and sound registry, and fixed-point math. Steps that
 * touch game state run through Emulator.run, and the wait on media playback runs outside it. Probe
 * is a screen that logs each show and hide and can queue one more push when it is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The rules of the game's parts, in the running game.
public class PartsTest {
    private static GameCanvas game;

    @BeforeClass
    public static void start() throws Exception {
        game = Emulator.start();
    }

    /**
     * Logs "+name" on each show and "-name" on each hide. On a show it queues a push of next and
     * then clears it, so any later show queues nothing.
     */
    private static final class Probe extends Screen {
        final StringBuilder log;
        final String name;
        Screen next;

        Probe(StringBuilder log, String name) {
            this.log = log;
            this.name = name;
        }

        public void onShow() {
            log.append('+').append(name);
            if (next != null) {
                ((GameCanvas) GameBase.getInstance()).modeStack.schedulePush(next);
                next = null;
            }
        }

        public void onHide() {
            log.append('-').append(name);
        }
    }

    @Test
    public void theModeStackAppliesOneQueuedChangeAndThoseItsScreensQueue() {
        ModeStack stack = game.modeStack;
        Emulator.run(() -> {
            StringBuilder log = new StringBuilder();
            Screen before = stack.current();
            Probe a = new Probe(log, "a");
            Probe b = new Probe(log, "b");
            a.next = b;
            stack.schedulePush(a);
            // The push of a and the replace by b are both queued before a single update.
            stack.scheduleReplace(b);
            stack.update();
            // The push of a is applied, then the push of b that a queued from onShow; the queued
            // replace leaves no trace in the log.
            assertEquals("+a-a+b", log.toString());
            stack.schedulePop();
            stack.update();
            stack.schedulePop();
            stack.update();
            // Two pops undo the two pushes, showing a again in between and leaving the screen that
            // was current before.
            assertEquals("+a-a+b-b+a-a", log.toString());
            assertTrue(stack.current() == before);
        });
    }

    @Test
    public void theRecordStoreKeepsReplacesAndRemovesNamedFiles() {
        Emulator.run(() -> {
            DataWriter writer = new DataWriter();
            // The first save holds an int and a boolean; the second save reuses the same file
            // name.
            writer.writeInt(0x01020304);
            writer.writeBoolean(true);
            assertTrue(game.store.saveFile("test.dat", writer.toData()));
            writer.writeInt(42);
            assertTrue(game.store.saveFile("test.dat", writer.toData()));
            // A new index read from the store finds the file again.
            RecordStoreCache reopened = new RecordStoreCache();
            reopened.initStore();
            ByteReader reader = new ByteReader();
            reader.setBuffer(reopened.loadResource("test.dat"));
            // The reopened file starts with 42, so the second save holds only that int, and reads
            // past its end are expected to give false and 0.
            assertEquals(42, reader.readInt());
            assertFalse(reader.readBoolean());
            assertEquals(0, reader.readInt());
            game.store.removeEntry("test.dat");
            assertFalse(game.store.hasEntry("test.dat"));
            // Without a record, the file bundled with the game is read.
            assertTrue(game.store.loadResource("tweaks.txt").length > 0);
            assertNull(game.store.loadResource("missing.dat"));
        });
    }

    @Test
    public void aMalformedIndexGivesAnEmptyStoreThatSavesAgain() throws Exception {
        // Record 1 of the fgfs store is overwritten with two bytes before a new cache reads it;
        // setRecord needs that record to exist already.
        RecordStore store = RecordStore.openRecordStore("fgfs", true);
        store.setRecord(1, new byte[] { 1, 2 }, 0, 2);
        store.closeRecordStore();
        Emulator.run(() -> {
            // The cache must start empty from that record, and still save a file that a second
            // cache can then find.
            RecordStoreCache cache = new RecordStoreCache();
            cache.initStore();
            assertFalse(cache.hasEntry("test.dat"));
            DataWriter writer = new DataWriter();
            writer.writeInt(7);
            assertTrue(cache.saveFile("test.dat", writer.toData()));
            RecordStoreCache reopened = new RecordStoreCache();
            reopened.initStore();
            assertTrue(reopened.hasEntry("test.dat"));
        });
    }

    @Test
    public void textFilesSkipCommentsAndTablesReadTheirColumns() {
        Emulator.run(() -> {
            ConfigFile tweaks = new ConfigFile();
            assertTrue(tweaks.load("tweaks.txt"));
            // A comment line in the file is not read as a key, and a missing key gives the string
            // UNDEF.
            assertFalse(tweaks.has("// Unit speeds in px per second on flat ground, a shallow climb and a steep climb"));
            assertEquals("12", tweaks.getString("INFANTRY_PPS"));
            assertEquals("UNDEF", tweaks.getString("NO_SUCH_KEY"));
            // The map table is expected to have 61 columns and an even number of rows.
            assertEquals(61, game.mapTable.columns);
            assertEquals(0, game.mapTable.rows % 2);
            assertEquals(50, game.mapTable.getCell(60, 0));
        });
    }

    @Test
    public void theFontWrapsAtTheWidthAndAtNewlines() {
        BitmapFont font = game.smallFont;
        int line = font.lineHeight;
        // One line is lineHeight tall and each further line adds lineHeight plus lineGap, so two
        // lines give 2 * lineHeight + lineGap.
        assertEquals(line, font.measureWrappedHeight("Infantry", 170));
        assertEquals(2 * line + font.lineGap, font.measureWrappedHeight("Infantry\nRanged", 170));
        String wide = "Walls and forts may stop a ranged or mobile hit.";
        // Half the sentence's own width forces at least two lines, and wrapping at 60 keeps every
        // line within 60 pixels.
        assertTrue(font.lineCount(wide, font.measureWidth(wide) / 2) >= 2);
        assertTrue(font.measureWrappedWidth(wide, 60) <= 60);
        // A menu's items start below the whole of a title that wraps, and end at its bottom border.
        int[] lastRow = new int[1];
        // Overrides paintItem only to record the y of the last item painted.
        ScrollMenu menu = new ScrollMenu() {
            public void paintItem(ScreenGraphics g, int item, int y) {
                lastRow[0] = y;
            }
        };
        Emulator.run(() -> {
            menu.setup(game.currentFont, font, null, null, 0, 0, 0xFF00FF);
            menu.options.label.value = wide;
            menu.options.addOption("Infantry", 0);
            menu.layout();
            // The wide title is expected to wrap to more than two lines of the current font.
            assertTrue(menu.titleHeight() > 2 * game.currentFont.lineHeight);
            ScreenGraphics g = new ScreenGraphics();
            g.graphics = Image.createImage(game.width, game.height).getGraphics();
            menu.paint(g);
            // The menu is centred, so its top is (height - menu.height) / 2, and its last item is
            // expected to end two pixels above its bottom.
            assertEquals((game.height - menu.height) / 2 + menu.height - 2, lastRow[0] + menu.itemHeight());
        });
    }

    @Test
    public void timersLeaveOutPausedTimeAndShiftForward() throws Exception {
        ElapsedTimer timer = new ElapsedTimer();
        // A 1000 ms timer is paused for 50 ms; after it resumes, its elapsed time has moved by
        // less than 20 ms.
        timer.start(1000);
        timer.pause();
        Thread.sleep(50);
        int elapsed = timer.getElapsed();
        timer.resume();
        assertTrue(timer.getElapsed() - elapsed < 20);
        // Shifting forward by 2000 ms passes the 1000 ms length, so the timer has expired.
        timer.shift(2000);
        assertTrue(timer.isExpired());
        DataWriter writer = new DataWriter();
        timer.save(writer);
        ElapsedTimer loaded = new ElapsedTimer();
        ByteReader reader = new ByteReader();
        reader.setBuffer(writer.toData());
        loaded.load(reader);
        // The loaded copy is expected to come back paused, with the same elapsed time as the saved
        // one.
        assertTrue(loaded.paused);
        assertEquals(timer.getElapsed(), loaded.getElapsed());
    }

    @Test
    public void theImageRegistryLoadsEachNameOnceAndKeepsWhatIsPending() throws Exception {
        ImageLoader loader = new ImageLoader();
        Object[] sound = new Object[1];
        Emulator.run(() -> {
            // The second registration of dead.png adds nothing, and the two-frame sequence adds
            // two entries, for a count of 3.
            loader.registerImage("dead.png");
            loader.registerImage("dead.png");
            loader.registerSequence("smoke", ".png", 2, false, false);
            assertEquals(3, loader.count);
            loader.loadNext();
            // One of three images loaded gives 100 / 3 = 33 percent with integer division.
            assertEquals(33, loader.getProgress());
            loader.loadAll();
            loader.clearPending();
            loader.registerImage("smoke2.png");
            // After the pending list is cleared and only smoke2.png is registered again,
            // compacting leaves one entry, and it is already loaded.
            loader.compactRegistry();
            assertEquals(1, loader.count);
            assertTrue(loader.allLoaded());
            assertTrue(loader.getImage("smoke2.png") != null);
            // A loaded sound that stays is not loaded again; a dropped one stops playing.
            loader.registerSound("level_start.mid", 20);
            loader.registerSound("level_end_win.mid", 21);
            loader.loadAll();
            // The last player added is taken as the sound just registered, and then it is queued
            // to play.
            sound[0] = game.sound.players.lastElement();
            game.sound.queuePlay(21);
        });
        // The player field is read by reflection so the test can watch its playback state.
        Field field = sound[0].getClass().getField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(sound[0]);
        Emulator.waitFor(() -> player.getState() == Player.STARTED);
        Emulator.run(() -> {
            loader.clearPending();
            loader.registerImage("smoke2.png");
            loader.registerSound("level_start.mid", 20);
            // Keeping the image and the first sound gives two entries, both already loaded; the
            // dropped sound is expected to stop within 300 ms.
            loader.compactRegistry();
            assertEquals(2, loader.count);
            assertTrue(loader.allLoaded());
        });
        Thread.sleep(300);
        assertTrue(player.getState() != Player.STARTED);
    }

    @Test
    public void fixedPointMathKeepsEightFractionBits() {
        // With eight fraction bits, 1.0 is 256. The square root of 4 is exactly 2, and the square
        // root of 90000 is 300 within one unit. The sine of 90 and the cosine of 180 give 256 and
        // -256.
        assertEquals(FixedMath.toFixed(2), FixedMath.sqrt(FixedMath.toFixed(4)));
        assertEquals(FixedMath.toFixed(300), FixedMath.sqrt(FixedMath.toFixed(90000)), 256);
        assertEquals(256, FixedMath.sin(FixedMath.degreesToFixed(90)));
        assertEquals(-256, FixedMath.cos(FixedMath.degreesToFixed(180)));
        assertEquals(0, FixedMath.sin(FixedMath.degreesToFixed(-360)));
        // atan2 is checked against 135 degrees with a tolerance of 256 * 8.
        assertEquals(FixedMath.degreesToFixed(135), FixedMath.atan2(-256, 256), 256 * 8);
        assertEquals(FixedMath.toFixed(12), MathUtil.integrate(0, FixedMath.toFixed(24), FixedMath.toFixed(500)));
    }
}
