package stubs.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for one session of the native display engine (part of ShadowLibHDP / ShadowHdpNatives):
 * what it was given (connection parameters, display size, surface) and what input reached it.
 * Keys are {virtual key, flags or down}, mouse events {x, y, kind, button, extra} in desktop
 * pixels, touches {x, y} in desktop pixels; text is what the typing produced on the desktop.
 */
public class EngineSession {
    public final long handle;
    public final Map<String, String> params = new HashMap<>();
    public final List<int[]> keys = Collections.synchronizedList(new ArrayList<>());
    public final List<int[]> mouse = Collections.synchronizedList(new ArrayList<>());
    public final List<int[]> touches = Collections.synchronizedList(new ArrayList<>());
    public volatile String url;
    public volatile int width = 1280;
    public volatile int height = 720;
    public volatile int connectResult = -1;
    public volatile boolean connected;
    public volatile boolean started;
    public volatile boolean stopped;
    public volatile boolean hasSurface;

    private final StringBuilder text = new StringBuilder();
    private boolean shift;

    EngineSession(long handle) {
        this.handle = handle;
    }

    /**
     * Reads the session URL ("hwcloud://localhost/k=v&k=v..."): a URL without a login ticket (none,
     * empty, or the text "null" a missing one is written as) is refused with 6016 (the ticket is
     * invalid), a length that does not match with -1.
     */
    void setConnectionInfo(int size, String info) {
        url = info;
        params.clear();
        String query = info == null ? "" : info.substring(info.indexOf("localhost/") < 0 ? 0
                : info.indexOf("localhost/") + "localhost/".length());
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String ticket = params.get("loginTicket");
        if (info == null || size != info.length()) {
            connectResult = -1;
        } else if (ticket == null || ticket.isEmpty() || ticket.equals("null")) {
            connectResult = 6016;
        } else {
            connectResult = 0;
        }
    }

    /** A key reaches the desktop's focused text field: letters, digits, space, backspace, shift. */
    synchronized void key(int vk, boolean down) {
        keys.add(new int[]{vk, down ? 1 : 0});
        if (vk == 0xA0 || vk == 0xA1 || vk == 0x10) {
            shift = down;
        } else if (!down) {
            return;
        } else if (vk >= 0x41 && vk <= 0x5A) {
            text.append((char) (shift ? vk : vk + 32));
        } else if (vk >= 0x30 && vk <= 0x39) {
            text.append(shift ? ")!@#$%^&*(".charAt(vk - 0x30) : (char) vk);
        } else if (vk == 0x20) {
            text.append(' ');
        } else if (vk == 0x08) {
            backspace(1);
        }
    }

    synchronized void insert(char c) {
        text.append(c);
    }

    synchronized void backspace(int count) {
        text.setLength(Math.max(0, text.length() - count));
    }

    public synchronized String text() {
        return text.toString();
    }

    /** Mouse events of one kind (0 press, 1 release, 7 move, 8 wheel). */
    public List<int[]> mouse(int kind) {
        List<int[]> found = new ArrayList<>();
        synchronized (mouse) {
            for (int[] m : mouse) {
                if (m[2] == kind) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    // --- devices (branch devices): what the session's device redirection sent to the desktop ---
    /** Printer list entries ("actionType=0|1;printerID=...;printerName=...;..."), in order. */
    public final List<String> printers = Collections.synchronizedList(new ArrayList<>());
    /** Camera lists the client reported. */
    public final List<String> cameras = Collections.synchronizedList(new ArrayList<>());
    /** Camera data: {camera index, byte count} and the bytes, in order. */
    public final List<int[]> cameraFrames = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> cameraData = Collections.synchronizedList(new ArrayList<>());
    /** Clipboard texts the device sent. */
    public final List<String> clipboard = Collections.synchronizedList(new ArrayList<>());
}
