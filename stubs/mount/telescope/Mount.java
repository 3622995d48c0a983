/*
 * Stand-in for the telescope mount, a device that can't be had here. It speaks the mount's side
 * of the serial protocol on the two streams of the Bluetooth socket that the app opens: it holds a
 * position and a battery text, answers the app's requests from them, and keeps every command it
 * received. Move it by setting azimuth and elevation.
 */
package telescope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Mount extends Thread {
    /** Degrees. */
    public volatile double azimuth, elevation;
    public volatile String battery = "12.5V";
    /** Answer to ":Iga#": the init state as a digit (0: not set up), then a '1' at index 2 when aligned. */
    public volatile String initState = "0,0";
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final InputStream fromApp;
    private final OutputStream toApp;

    public Mount(InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            while (true) {
                // A pipe's reader that blocks wakes only once a second unless the writer flushes.
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                String command = read_command(next());
                received.add(command);
                String answer = answer(command);
                if (answer != null) {
                    toApp.write(answer.getBytes(StandardCharsets.ISO_8859_1));
                    toApp.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The app closed the socket.
        }
    }

    /** "DRQ", a ':' command up to its '#', or a packet whose first byte is its length. */
    private String read_command(char first) throws IOException {
        StringBuilder command = new StringBuilder().append(first);
        if (first == ':') {
            while (command.length() == 1 || command.charAt(command.length() - 1) != '#')
                command.append(next());
        } else {
            int length = first == 'D' ? 3 : first;
            while (command.length() < length)
                command.append(next());
        }
        return command.toString();
    }

    private char next() throws IOException {
        int b = fromApp.read();
        if (b < 0)
            throw new IOException("closed");
        return (char) b;
    }

    private String answer(String command) {
        switch (command) {
            case "DRQ":
                return String.format("Az%010d,El%010d", steps(azimuth), steps(elevation));
            case ":CPV#":
                return "PV" + battery + "#";
            case ":Iga#":
                return initState + "#";
            case ":Ish0#":
            case ":Ish1#":
            case ":Isv0#":
            case ":Isv1#":
            case ":Iss#":
                return "#";
            default:
                return null;
        }
    }

    /** An angle as a fraction of 2^24 of a full circle. */
    private static long steps(double degrees) {
        return Math.floorMod(Math.round(degrees / 360.0 * (1 << 24)), 1 << 24);
    }
}
