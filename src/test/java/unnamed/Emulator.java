/*
 * Launches the game client in-process for tests: start assembles a windowless emulator context,
 * writes a one-off JAD naming main.Main and the server address, and hands both to Common. It
 * throws unless a MIDlet is then running, so callers either get a live client or an exception.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts main.Main in this JVM on MicroEmulator's default device with no window, as its
 * Headless launcher does, pointed at a game server on this machine's port.
 */
final class Emulator {
    private Emulator() {
    }

    static void start(final int port) throws Exception {
        final EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            // This is built inside the context because J2SEDeviceDisplay takes the context itself,
            // which here is the anonymous class's this.
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(final String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(final String url) {
                return false;
            }
        };
        final File jad = File.createTempFile("tetris", ".jad");
        jad.deleteOnExit();
        final FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-1: TetrisBattle, , main.Main\nGame-Server: socket://localhost:" + port + "\n");
        // Closing flushes the writer, so the file is complete before Common reads it through
        // --propertiesjad.
        writer.close();
        final Common common = new Common(context);
        common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Record stores live in memory, so nothing persists between runs, and main.Main is loaded
        // by the system class loader from the test classpath.
        common.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", jad.getPath(), "main.Main"})), null, J2SEDevice.class);
        common.initMIDlet(true);
        // A null MIDlet means the launch failed without an exception, and throwing here stops the
        // caller before it waits on a client that never connects.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            throw new IllegalStateException("main.Main did not start");
        }
    }
}
