/*
 * Stand-in for one Gaiaa plant-growing device of the sPlant app (part of the stub server in this
 * folder): its entry in the server's device table (binding, main controller, activation) and the
 * hardware state the device keeps (watering, humidifier, work mode, light, schedule, flz, water
 * tank, soil probes, air), with the 0xAA replies it sends to each command.
 */
package stubserver;

import com.galdedex.splant.ProtocolLevel.CRC16;

import java.util.ArrayList;
import java.util.List;

/**
 * One device: server-side record plus simulated hardware. Callers hold the server's lock.
 */
final class DeviceUnit {

    /** Probe slots on a device (holdId 1..4). */
    static final int SLOTS = 4;

    final String devicesid;
    final String devid;
    final int type;
    final String functionids;
    final String typename;
    final String img;
    String title;

    boolean activated;
    long activatedAt;
    /** Time of the latest binding, to find the device a Wi-Fi set-up is for. */
    long boundAt;
    /** Bound user ids in binding order; element 0 is the main controller. */
    final List<Integer> users = new ArrayList<>();

    boolean watering;
    boolean spraying;
    /** 1 semi-automatic, 2 automatic. */
    int workMode = 1;
    int lightValue = 60;
    int startH = 6;
    int startM = 0;
    int endH = 20;
    int endM = 0;
    /** 1 off, 2 on. */
    int lightMode = 2;
    int flzMinutes;
    long flzUntil;
    /** Tank level in percent. */
    double water = 80;
    final double[] moisture = {3, 3, 3, 3};
    final double[] nutrient = {4, 4, 4, 4};
    double airHum = 55;
    /** The soil probes are out of the soil (or unplugged): the soil reply reads 0 for them. */
    boolean probesOut;
    int airTemp = 24;
    private long last = System.currentTimeMillis();

    DeviceUnit(String devicesid, String devid, int type, String title, String functionids,
               String typename, String img) {
        this.devicesid = devicesid;
        this.devid = devid;
        this.type = type;
        this.title = title;
        this.functionids = functionids;
        this.typename = typename;
        this.img = img;
    }

    int mainControl() {
        return users.isEmpty() ? 0 : users.get(0);
    }

    /** Soil moisture level 1..5 of slot 1..4. */
    int moistureLevel(int slot) {
        return (int) Math.round(moisture[slot - 1]);
    }

    /** Soil nutrient level 1..5 of slot 1..4. */
    int nutrientLevel(int slot) {
        return (int) Math.round(nutrient[slot - 1]);
    }

    /**
     * Moves the simulated hardware on to now: watering wets the soil and empties the tank, the
     * soil dries and loses nutrient over hours, the humidifier raises the air humidity, automatic
     * mode waters dry soil, the flz run ends when its time is up.
     */
    void advance(long now) {
        double dt = Math.max(0, now - last) / 1000.0;
        last = now;
        if (workMode == 2 && !watering && water > 10 && min(moisture) < 2) {
            watering = true;
        }
        if (workMode == 2 && watering && min(moisture) >= 4.5) {
            watering = false;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (watering) {
                moisture[i] = Math.min(5, moisture[i] + dt / 10);
            } else {
                moisture[i] = Math.max(1, moisture[i] - dt / 3600);
            }
            nutrient[i] = Math.max(1, nutrient[i] - dt / (3 * 86400));
        }
        if (watering) {
            water = Math.max(0, water - dt * 0.5);
        }
        if (spraying) {
            airHum = Math.min(90, airHum + dt / 2);
            water = Math.max(0, water - dt * 0.1);
        } else if (airHum > 55) {
            airHum = Math.max(55, airHum - dt / 30);
        }
        if (water <= 0) {
            watering = false;
            spraying = false;
        }
        if (flzUntil > 0 && now >= flzUntil) {
            flzUntil = 0;
            flzMinutes = 0;
        }
    }

    private static double min(double[] values) {
        double m = values[0];
        for (double v : values) {
            m = Math.min(m, v);
        }
        return m;
    }

    /**
     * Applies one command and builds the replies.
     *
     * @return the replies in sending order; empty for a command the device does not know
     */
    List<byte[]> answer(int command, byte[] payload, long now) {
        advance(now);
        int arg = payload.length > 0 ? payload[0] & 0xFF : 0;
        List<byte[]> replies = new ArrayList<>();
        switch (command) {
            case 0x24:
                replies.add(reply(24, status()));
                replies.add(reply(4, soil()));
                break;
            case 0x0C:
                replies.add(reply(4, soil()));
                break;
            case 0x0A:
                replies.add(reply(2, ambient()));
                break;
            case 0x03:
                watering = arg == 1 && water > 0;
                replies.add(reply(23, new byte[]{(byte) (watering ? 1 : 0)}));
                break;
            case 0x02:
                spraying = arg == 1 && water > 0;
                replies.add(reply(3, new byte[]{(byte) (spraying ? 1 : 0)}));
                break;
            case 0x09:
                if (arg == 1 || arg == 2) {
                    workMode = arg;
                }
                replies.add(reply(5, new byte[]{(byte) workMode}));
                break;
            case 0x01:
                lightValue = Math.min(100, arg);
                replies.add(reply(6, new byte[]{(byte) lightValue}));
                break;
            case 0x27:
                if (payload.length >= 6) {
                    startH = Math.min(24, arg);
                    startM = Math.min(59, payload[1] & 0xFF);
                    endH = Math.min(24, Math.max(startH, payload[3] & 0xFF));
                    endM = Math.min(59, payload[4] & 0xFF);
                }
                replies.add(reply(28, new byte[]{(byte) startH, (byte) startM, 0,
                        (byte) endH, (byte) endM, 0}));
                break;
            case 0x29:
                if (arg == 1 || arg == 2) {
                    lightMode = arg;
                }
                replies.add(reply(29, new byte[]{(byte) lightMode}));
                break;
            case 0x2B:
                flzMinutes = arg;
                flzUntil = arg == 0 ? 0 : now + arg * 60000L;
                replies.add(reply(44, new byte[]{(byte) flzMinutes}));
                break;
            default:
                break;
        }
        return replies;
    }

    /** Status payload, bytes 22..63 of reply 24. */
    private byte[] status() {
        byte[] p = new byte[42];
        p[0] = (byte) airTemp;
        p[1] = (byte) Math.round(airHum);
        p[2] = (byte) moistureLevel(1);
        p[3] = (byte) nutrientLevel(1);
        p[26 - 22] = (byte) (water < 10 ? 0 : water >= 95 ? 0xFF : (int) water);
        p[39 - 22] = (byte) ((watering ? 1 : 0) | (spraying ? 2 : 0) | (flzUntil > 0 ? 4 : 0));
        p[45 - 22] = (byte) workMode;
        p[46 - 22] = (byte) lightValue;
        p[56 - 22] = (byte) startH;
        p[57 - 22] = (byte) startM;
        p[59 - 22] = (byte) endH;
        p[60 - 22] = (byte) endM;
        p[62 - 22] = (byte) lightMode;
        p[63 - 22] = (byte) flzMinutes;
        return p;
    }

    /** Soil payload of reply 4: probe count, then moisture, nutrient, soil temperature per probe. */
    private byte[] soil() {
        byte[] p = new byte[1 + 3 * SLOTS];
        p[0] = SLOTS;
        for (int i = 1; i <= SLOTS; i++) {
            p[1 + 3 * (i - 1)] = (byte) (probesOut ? 0 : moistureLevel(i));
            p[2 + 3 * (i - 1)] = (byte) (probesOut ? 0 : nutrientLevel(i));
            p[3 + 3 * (i - 1)] = (byte) (airTemp - 2);
        }
        return p;
    }

    /** Ambient payload of reply 2: bytes 22..31; humidity at 28, temperature at 30. */
    private byte[] ambient() {
        byte[] p = new byte[10];
        p[0] = (byte) lightValue;
        p[1] = (byte) lightMode;
        p[28 - 22] = (byte) Math.round(airHum);
        p[30 - 22] = (byte) airTemp;
        return p;
    }

    /**
     * Reply layout: [0] 0xAA, [1..2] total length high byte first, [3..18] device id, [19] reply
     * code, [20..21] payload length high byte first, [22..] payload, then CRC16 over all before.
     */
    byte[] reply(int code, byte[] payload) {
        byte[] r = new byte[22 + payload.length];
        int total = r.length + 2;
        r[0] = (byte) 0xAA;
        r[1] = (byte) (total >> 8);
        r[2] = (byte) total;
        for (int i = 0; i < 16; i++) {
            r[3 + i] = (byte) Integer.parseInt(devicesid.substring(2 * i, 2 * i + 2), 16);
        }
        r[19] = (byte) code;
        r[20] = (byte) (payload.length >> 8);
        r[21] = (byte) payload.length;
        System.arraycopy(payload, 0, r, 22, payload.length);
        return CRC16.addCrc16Bytes(r);
    }
}
