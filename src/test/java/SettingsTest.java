/*
 * Checks that settings persist and that the settings gate sound and vibration. Progress and option
 * flags saved from the options menu must come back when a new BombCanvas is constructed. With
 * their flags off, SoundPlayer's playSound and vibrate must do nothing. Sound is observed through
 * the private currentPriority field, read by reflection, and vibration through the
 * DeviceControl.vibrations count.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.ui.DeviceControl;

import java.lang.reflect.Field;

import org.junit.Test;

public class SettingsTest {

    private final BombCanvas game = Emulator.start();

    @Test
    public void savedRecordsAndFlagsComeBackAtTheNextStart() {
        byte[] records = new byte[BombCanvas.RECORD_SIZE];
        // Levels 1 and 2 finished, level 3 open, the rest closed.
        records[0] = records[1] = 2;
        records[2] = 1;
        System.arraycopy(records, 0, game.levelRecords, 0, records.length);
        Emulator.openMenu(0);
        Emulator.openMenu(1);
        game.menu.selected = 2;
        Emulator.menuKey(BombCanvas.KEY_SOFT1); // hints off
        Emulator.menuKey(BombCanvas.KEY_SOFT2); // leaving saves

        // Scrambles the in-memory copies so only a load from the store can restore them.
        java.util.Arrays.fill(game.levelRecords, (byte) 0);
        BombCanvas.optionFlags[2] = true;
        // Constructing the canvas reads the store back into game.levelRecords and optionFlags:
        // sound on, vibration on, hints off as saved.
        new BombCanvas((Fleep) Emulator.midlet());
        assertArrayEquals(records, game.levelRecords);
        assertArrayEquals(new boolean[] {true, true, false}, BombCanvas.optionFlags);
    }

    @Test
    public void soundAndVibrationDoNothingWithTheirFlagsOff() throws Exception {
        Emulator.openMenu(0);
        Field priority = SoundPlayer.class.getDeclaredField("currentPriority");
        priority.setAccessible(true);
        // Stops any sound first, so that a priority of 0 shows that nothing new started.
        BombCanvas.sfx.stopSound();
        BombCanvas.optionFlags[0] = false;
        BombCanvas.sfx.playSound(1);
        // With sound off, playSound(1) leaves the priority at 0. With sound on, it sets 4.
        assertEquals(0, priority.getInt(BombCanvas.sfx));
        BombCanvas.optionFlags[0] = true;
        BombCanvas.sfx.playSound(1);
        assertEquals(4, priority.getInt(BombCanvas.sfx));

        int vibrations = DeviceControl.vibrations;
        BombCanvas.optionFlags[1] = false;
        BombCanvas.sfx.vibrate(100, 700);
        // With vibration off the count is unchanged; with it on, one call adds exactly one.
        assertEquals(vibrations, DeviceControl.vibrations);
        BombCanvas.optionFlags[1] = true;
        BombCanvas.sfx.vibrate(100, 700);
        assertEquals(vibrations + 1, DeviceControl.vibrations);
    }
}
