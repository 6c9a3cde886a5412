/*
 * Stand-in of the reader device for Robolectric; not the real device.
 */
package com.pelvatia.skxpro.fwinstaller.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The reader on the far side of the USB cable: it reads the commands the app writes (bulk OUT, through
 * {@link ShadowReaderConnection}) and queues its replies for the bulk IN reads, one reply per read.
 * Settings, stored records and the received firmware are kept in memory.
 *
 * Use: {@code @Config(shadows = ShadowReaderConnection.class)}, then before the activity starts or connects:
 * <pre>
 * ReaderStandIn reader = ReaderStandIn.attach(context); // usb.host feature, device 1C40:0439 with permission, battery 80 %
 * reader.set("Ib", "0100");        // what the reader answers to a get command (text or bytes); also "GnIA" (MSR/IC)
 * reader.value("GHTG");            // a slot read back (a set command "GHTS1e#" stores 0x1e under "GHTG")
 * reader.text("V"); reader.number("GHTG");
 * reader.fail("GHTS");             // answer '!' to this command code
 * reader.pushScan(6, "4901234567894");  // a live scan frame (type byte as ScanResult reads it)
 * reader.pushFrame(0xAA, 112, nfcBytes);    // an extended (0xAA) or UHF list (0x07) frame
 * reader.pushFrameBeforeNextReply(0x07, 0, uhfBytes);  // the same, ahead of the reply to the next command
 * reader.addRecord(6, "123"); reader.records();  // stored records: "N" counts them, "p&lt;i&gt;#" sends one, "E" erases
 * reader.commands(); reader.received("GnUS2#");  // every command received, as text
 * reader.image(); reader.refuseBlock(0);         // firmware received; answer 'C' to block/packet i of the next transfer
 * reader.lineCoding();                           // the SET_LINE_CODING data the app last sent
 * ReaderStandIn.battery(context, 10, true); reader.detach();
 * </pre>
 * Replies follow the SDK's encodings: text replies as text, numbers as binary
 * big-endian, payload then '@' ('!' on failure) in one IN transfer.
 */
public final class ReaderStandIn {

    // The commands the reader knows, with what follows the code: '.' nothing, '1' one character (a flag or a
    // hex digit), '#' a body up to '#', '*' "<length hex>#<text>", '6' six bytes (the clock).
    private static final String COMMANDS = "B. C6 D. E. F. H. W. M. N. V. IC. IDV. Ib. Id. Iv. IB. Ia. Ic. IT. L# O# S# T# U# Z#"
            + " p# w# l. o. s. t. u. z. Gx. GX1 GX2. GC1 GC2. GL1 GL2. GY# GYG. Gb1 Gb2. Gb3. GbV1 GbCG. GbCS1 GbPG. GbPS1"
            + " GbSG. GbSS1 GEGA. GEGL. GEGO. GEGP. GEGS. GEGT. GESA# GESL# GESO# GESP* GESS* GEST# GHKG. GHKS# GHTG. GHTS#"
            + " GKG. GKS# GMOG. GMOS# GONG. GONS1 GRDG. GRDS# GRFG. GRFS1 GRNG. GRNS1 GROG. GROS1 GRQN. GRRG. GRRS1 GRUAG."
            + " GRUAS# GRUCG. GRUCS# GRUDG. GRUDS# GRUIG. GRUIS# GRUMG. GRUMS# GRUPG. GRUPS1 GRUQ. GRUdG. GRUdS1 GRUhG. GRUhS1"
            + " GRUm. GRUq. GRUsG. GRUsS1 GRUtG. GRUtS# GS0. GS1. GSOG. GSOS# GTG. GTS# GVAG. GVAS1 GfG. GfS1 GnBG. GnBS1"
            + " GnCG. GnCS# GnDG. GnDS1 GnEG. GnES1 GnF. GnIA# GnIQ. GnMBG. GnMBS# GnMDG. GnMDS# GnMEG. GnMES# GnMIG. GnMIS#"
            + " GnMPLG. GnMPLS# GnMPOG. GnMPOS# GnMPTG. GnMPTS# GnMSG. GnMSS# GnMTG. GnMTS# GnMYG. GnMYS# GnMkG. GnMkS# GnOLG."
            + " GnOLS# GnS1. GnTG. GnTS# GnUS# GnVG. GnVS1 GndBG. GndBS# GndCG. GndCS# GnsG. GnsS1 Gpt2. GtGD. GtGM. GtSD#"
            + " GtSM1 GtsG. GtsS# bT0. bT31 bT41 bT51 bT61 bT70. bT71# bT81 bT9. bTHA1 bTMG. bTMS1 bTO0. bTO1# bTRG. bTRS1"
            + " bTV. bTW1 bTc# bTcG. bTdG. bTdS1 bTi.";
    // Set commands whose get command is not the set code with its 'S' turned into 'G' (KdcReader's pairs).
    private static final String PAIRS = "GbV:Gb3 Gb:Gb2 GC:GC2 GL:GL2 GX:GX2 GY:GYG bTc:bTcG T:t L:l Z:z U:u"
            + " bTO1:bTO0 bT71:bT70 w:GnF S:s O:o";
    // Set commands that switch one bit of the "bT0" status byte.
    private static final String BITS = "bTHA:1 bT3:4 bT4:8 bT5:16 bT6:32 bTW:64 bT8:128";

    // Unset slots answer a bare '@' (0, false or no text), except these, whose replies are text or fixed-size.
    private static final Map<String, byte[]> DEFAULTS = new HashMap<>();
    private static final Map<String, Character> shapes = new HashMap<>();
    private static final Map<String, String> pairs = new HashMap<>();
    private static final Map<String, Integer> bits = new HashMap<>();
    private static ReaderStandIn current;

    static {
        for (String c : COMMANDS.split(" ")) {
            shapes.put(c.substring(0, c.length() - 1), c.charAt(c.length() - 1));
        }
        for (String p : PAIRS.split(" ")) {
            pairs.put(p.split(":")[0], p.split(":")[1]);
        }
        for (String code : new String[]{"GTG", "GtsG", "GRUIG", "GC2", "GL2"}) {
            DEFAULTS.put(code, new byte[]{'0'});
        }
        DEFAULTS.put("GtGM", new byte[4]);
        for (String p : BITS.split(" ")) {
            bits.put(p.split(":")[0], Integer.parseInt(p.split(":")[1]));
        }
    }

    private final UsbDevice device;
    private final Map<String, byte[]> slots = new HashMap<>();
    private final Set<String> written = new HashSet<>();
    private final Set<String> failing = new HashSet<>();
    private final Set<Integer> refused = new HashSet<>();
    private final List<byte[]> records = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final StringBuilder input = new StringBuilder();
    private boolean counting;     // the next byte is the number of blocks
    private int unit;             // size of a firmware block or packet; 0 = commands
    private int blocksLeft;
    private int block;            // blocks or packets received in this transfer
    private byte[] image = new byte[0];
    private byte[] ahead;         // a frame that goes out just before the next reply
    private byte[] lineCoding = new byte[0];   // the last SET_LINE_CODING data: rate, stop bits, parity, data bits

    private ReaderStandIn() {
        set("M", "00m0000001");
        set("IC", "IC01");
        set("V", "2.85.SKX.T");
        set("Iv", "A7VA");
        set("Ib", "5148");
        set("Id", "0311");
        set("IB", "v01");
        set("B", (byte) 80);
        set("GnS1", (byte) 80);

        UsbInterface data = new UsbInterface(1, 0, "CDC Data", 10, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1C40, 0x0439, 2, 0, 0, null, null, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return text("M");
                    }
                });
    }

    // ---------------------------------------------------------------- setup

    /** A fresh reader attached to the phone with permission; the phone has USB host and 80 % battery. */
    public static synchronized ReaderStandIn attach(Context context) {
        current = new ReaderStandIn();
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(current.device, true);
        battery(context, 80, false);
        return current;
    }

    public static synchronized ReaderStandIn get() {
        if (current == null) {
            current = new ReaderStandIn();
        }
        return current;
    }

    /** The phone's battery: BatteryManager's capacity and a sticky ACTION_BATTERY_CHANGED. */
    public static void battery(Context context, int level, boolean charging) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
        shadowOf(manager).setIsCharging(charging);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING
                        : BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    public UsbDevice device() {
        return device;
    }

    public void detach() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    // ---------------------------------------------------------------- what a test sets and reads

    public synchronized ReaderStandIn set(String getCode, String text) {
        return set(getCode, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    public synchronized ReaderStandIn set(String getCode, byte... value) {
        slots.put(getCode, value.clone());
        return this;
    }

    public synchronized byte[] value(String getCode) {
        if (getCode.equals("N")) {
            return new byte[]{(byte) records.size()};
        }
        byte[] v = slots.containsKey(getCode) ? slots.get(getCode) : DEFAULTS.get(getCode);
        if (v == null && (getCode.equals("s") || getCode.equals("o"))) {
            v = new byte[text("M").length() > 2 && text("M").charAt(2) == 'm' ? 8 : 4];   // camera reader: 8-byte tables
        }
        return v != null ? v.clone() : new byte[0];
    }

    public synchronized String text(String getCode) {
        return new String(value(getCode), StandardCharsets.ISO_8859_1);
    }

    public synchronized int number(String getCode) {
        int n = 0;
        for (byte b : value(getCode)) {
            n = (n << 8) | (b & 0xFF);
        }
        return n;
    }

    public synchronized ReaderStandIn fail(String code) {
        failing.add(code);
        return this;
    }

    public synchronized ReaderStandIn refuseBlock(int index) {
        refused.add(index);
        return this;
    }

    public synchronized void pushScan(int type, String data) {
        pushFrame(0x03, type, data);
    }

    /** A frame starting 0x03 (normal), 0xAA (extended) or 0x07 (UHF list, no type); data may carry any byte as a char. */
    public synchronized void pushFrame(int start, int type, String data) {
        send(frame(start, type, data));
    }

    /** The same frame, sent when the next command arrives, just before its reply: a read while a command is on its way. */
    public synchronized void pushFrameBeforeNextReply(int start, int type, String data) {
        ahead = frame(start, type, data);
    }

    public synchronized ReaderStandIn addRecord(int type, String data) {
        records.add(frame(0x03, type, data));
        return this;
    }

    public synchronized List<String> records() {
        List<String> list = new ArrayList<>();
        for (byte[] f : records) {
            list.add(new String(f, 6, f.length - 11, StandardCharsets.ISO_8859_1));
        }
        return list;
    }

    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    public synchronized boolean received(String command) {
        return commands.contains(command);
    }

    public synchronized byte[] image() {
        return image.clone();
    }

    public synchronized byte[] lineCoding() {
        return lineCoding.clone();
    }

    // ---------------------------------------------------------------- the USB side (ShadowReaderConnection)

    synchronized void setLineCoding(byte[] coding) {
        lineCoding = coding;
    }

    /** Bytes of one bulk OUT transfer. */
    synchronized void write(byte[] data) {
        if (ahead != null) {
            send(ahead);
            ahead = null;
        }
        if (counting) {
            counting = false;
            blocksLeft = data[0] & 0xFF;
            send("X");
        } else if (unit > 0 && data.length == unit) {
            block(data);
        } else {
            for (byte b : data) {
                if (b == 0 && input.length() == 0) {
                    continue;   // the zeros a Bluetooth wake-up sends before "W"
                }
                input.append((char) (b & 0xFF));
                if (!parse()) {
                    break;   // an unknown command: the rest of this transfer is dropped
                }
            }
        }
    }

    /** One bulk IN transfer: the next reply (never two merged), or -1 when nothing comes within the timeout. */
    synchronized int read(byte[] buffer, int offset, int length, int timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 1);
        try {
            while (replies.isEmpty() && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] reply = replies.poll();
        if (reply == null) {
            return -1;
        }
        int n = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, offset, n);
        if (n < reply.length) {
            replies.addFirst(Arrays.copyOfRange(reply, n, reply.length));
        }
        return n;
    }

    /** The port was closed: what was on the line is lost. */
    synchronized void hangUp() {
        replies.clear();
        input.setLength(0);
        counting = false;
        unit = 0;
    }

    // ---------------------------------------------------------------- the reader

    /** Runs the command in {@code input} once complete; false for an unknown command. */
    private boolean parse() {
        String s = input.toString();
        String code = null;
        for (String c : shapes.keySet()) {
            if (c.startsWith(s) && c.length() > s.length()) {
                return true;   // a longer command may follow
            }
            if (s.startsWith(c) && (code == null || c.length() > code.length())) {
                code = c;
            }
        }
        if (code == null) {
            commands.add(s);
            input.setLength(0);
            send("!");
            return false;
        }
        String body = s.substring(code.length());
        int hash = body.indexOf('#');
        switch (shapes.get(code)) {
            case '1':
                if (body.length() < 1) return true;
                break;
            case '#':   // "O" and "S" carry one hex word per 4 bytes of their table, each ending in '#'
                if (!body.endsWith("#") || "OS".contains(code) && body.split("#").length < value(code.toLowerCase()).length / 4) return true;
                body = body.substring(0, body.length() - 1);
                break;
            case '*':
                if (hash < 0 || body.length() - hash - 1 < Integer.parseInt(body.substring(0, hash), 16)) return true;
                break;
            case '6':
                if (body.length() < 6) return true;
                break;
            default:
        }
        input.setLength(0);
        commands.add(s);
        if (failing.contains(code)) {
            send("!");
        } else {
            run(code, body);
        }
        return true;
    }

    private void run(String code, String body) {
        switch (code) {
            case "GnIA":   // an MSR/IC command: answered with what the test set under "GnIA"
                send(value(code), "@");
                break;
            case "W": case "C": case "F": case "GS0": case "GS1":
                if (code.equals("C")) {
                    slots.put("C", body.getBytes(StandardCharsets.ISO_8859_1));
                } else if (code.equals("F")) {
                    slots.keySet().removeAll(written);   // factory reset: the values the app set are gone
                }
                send("@");
                break;
            case "E":
                records.clear();
                send("@");
                break;
            case "p":
                int i = Integer.parseInt(body, 16);
                if (i < records.size()) {
                    send(records.get(i));
                } else {
                    send("!");
                }
                break;
            case "H": case "D":
                break;   // H: the host's start of a firmware transfer, D: trigger (a scan comes with pushScan)
            case "Ia": case "Ic": case "IT":
                image = new byte[0];
                block = 0;
                unit = code.equals("Ia") ? 64 : code.equals("Ic") ? 129 : 261;
                counting = !code.equals("IT");
                send("X");
                break;
            default:
                if (shapes.get(code) == '.') {
                    send(value(code), "@");
                } else {
                    store(code, body);
                    send("@");
                }
        }
    }

    /** A set command: its value becomes what the matching get command answers. */
    private void store(String code, String body) {
        if (bits.containsKey(code)) {
            int bit = bits.get(code);
            int status = number("bT0");
            slots.put("bT0", new byte[]{(byte) (body.equals("1") ? status | bit : status & ~bit)});
            written.add("bT0");
            return;
        }
        String get = pairs.get(code);
        if (get == null) {
            get = code.length() == 4 && (code.startsWith("GES") || code.startsWith("GtS"))
                    ? code.substring(0, 2) + "G" + code.substring(3)
                    : code.substring(0, code.length() - 1) + "G";
        }
        byte[] v;
        switch (get) {
            case "GC2": case "GL2":          // answered as the ASCII flag
                v = body.getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "GTG": case "GtsG": case "GRUIG":   // answered as decimal text
                v = String.valueOf(Integer.parseInt(body, 16)).getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "GtGM":                     // 4 bytes, little-endian
                v = new byte[]{(byte) Integer.parseInt(body, 16), 0, 0, 0};
                break;
            case "GEGP": case "GEGS":        // "<length>#<text>"
                v = body.substring(body.indexOf('#') + 1).getBytes(StandardCharsets.ISO_8859_1);
                break;
            case "s": case "o":              // the table words, as the app wrote them in hex
                v = value(get);
                byte[] w = hex(body.replace("#", ""));
                System.arraycopy(w, 0, v, 0, Math.min(w.length, v.length));
                break;
            default:                         // binary big-endian; U, GRDS and GnMYS carry decimal
                v = code.equals("U") || code.equals("GRDS") || code.equals("GnMYS")
                        ? hex(Integer.toHexString(Integer.parseInt(body))) : hex(body);
        }
        slots.put(get, v);
        written.add(get);
    }

    /** A firmware block (64 or 129 bytes) or packet (261 bytes). */
    private void block(byte[] data) {
        int index = block++;
        if (refused.remove(index)) {
            send("C");
            return;
        }
        if (unit == 261) {
            int sum = 0;
            for (int i = 2; i < data.length; i++) {
                sum += data[i] & 0xFF;
            }
            if ((sum & 0xFFFF) != ((data[0] & 0xFF) | (data[1] & 0xFF) << 8)) {
                send("C");   // checksum wrong: send the line again
            } else if (data[2] == 'R') {
                unit = 0;    // the end; the real reader restarts here
            } else {
                put(((data[3] & 0xFF) | (data[4] & 0xFF) << 8) * 256, Arrays.copyOfRange(data, 5, 261));
                send("X");
            }
            return;
        }
        put(index * unit, data);
        if (--blocksLeft <= 0) {
            unit = 0;
        }
        send("X");
    }

    private void put(int at, byte[] data) {
        if (image.length < at + data.length) {
            image = Arrays.copyOf(image, at + data.length);
        }
        System.arraycopy(data, 0, image, at, data.length);
    }

    private void send(String reply) {
        send(reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void send(byte[] payload, String end) {
        byte[] reply = Arrays.copyOf(payload, payload.length + 1);
        reply[payload.length] = (byte) end.charAt(0);
        send(reply);
    }

    private void send(byte[] reply) {
        replies.add(reply);
        notifyAll();
    }

    /**
     * A data frame with a 3-byte big-endian length L after the start byte, 1 spare byte at the end:
     * 0x03 (normal) | L = d+9 | n = d+5 | type | data(d) | seconds since 1970 (4, big-endian) | spare;
     * 0xAA (extended) | L = d+10 | len = d+7 (2) | type | data | seconds | spare; 0x07 (UHF list) | L = d+3 | data | spare.
     */
    private static byte[] frame(int start, int type, String data) {
        byte[] d = data.getBytes(StandardCharsets.ISO_8859_1);
        int head = start == 0x07 ? 4 : start == 0xAA ? 7 : 6;
        int tail = start == 0x07 ? 1 : 5;
        long seconds = System.currentTimeMillis() / 1000;
        byte[] f = new byte[head + d.length + tail];
        int length = f.length - 2;
        f[0] = (byte) start;
        f[1] = (byte) (length >> 16);
        f[2] = (byte) (length >> 8);
        f[3] = (byte) length;
        if (start == 0xAA) {
            f[4] = (byte) ((d.length + 7) >> 8);
            f[5] = (byte) (d.length + 7);
        } else if (start == 0x03) {
            f[4] = (byte) (d.length + 5);
        }
        if (start != 0x07) {
            f[head - 1] = (byte) type;
            for (int i = 0; i < 4; i++) {
                f[head + d.length + i] = (byte) (seconds >> (24 - 8 * i));
            }
        }
        System.arraycopy(d, 0, f, head, d.length);
        return f;
    }

    private static byte[] hex(String s) {
        if (s.length() % 2 == 1) {
            s = "0" + s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
