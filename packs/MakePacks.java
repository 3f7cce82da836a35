// Writes the game's data packs (the .dat resources the loaders in GameState, GameCanvas and
// FightScreen read) into the folder given as the first argument. The Maven build runs it before the
// tests. The art is blank placeholder: PNGs of flat boxes, one colour per sheet.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class MakePacks
{
    /** Fighter frame size; the sheet is 6 columns by 3 rows of these. */
    static final int FW = 28, FH = 36, COLUMNS = 6, FRAMES = 18;

    /** Frame boxes, LEFT, TOP, RIGHT (width), BOTTOM (height), one per sheet frame: idle 0-1,
     * walk 2-3, jump 4, crouch 5, slash 6-8, crouch kick 9, kick 10, punch 11, hit 12, KO 13,
     * special moves 14-17. The kicks and the punch reach past the cell. */
    static final int[][] BOXES = {{6, 0, 16, 36}, {6, 0, 16, 36}, {6, 0, 16, 36}, {6, 0, 16, 36},
            {6, 0, 16, 28}, {4, 14, 18, 22}, {6, 0, 16, 36}, {6, 0, 16, 36}, {6, 0, 16, 36},
            {4, 14, 32, 22}, {6, 4, 30, 20}, {6, 2, 28, 16}, {8, 2, 16, 34}, {0, 26, 28, 10},
            {4, 0, 24, 36}, {4, 0, 24, 36}, {4, 0, 24, 36}, {4, 0, 24, 36}};

    /** One animation group per fighter state 0 to 11: sheet frames, then the weapon's frame (-1
     * hides it), x and y for each. A weapon knocked loose lies at the fighter's y plus its y here,
     * inside the fighter's height, so it meets the fighter's box on the ground again; in the states
     * a blow knocks it loose from (slashes and kicks, 4 to 8) x clears the box (6 to 22) so that it
     * does not meet it at once. */
    static final int[][][] GROUPS = {
            {{0, 1}, {0, 0}, {24, 24}, {10, 11}}, {{2, 3}, {0, 0}, {24, 24}, {12, 12}},
            {{4}, {0}, {20}, {10}}, {{5}, {0}, {24}, {12}},
            {{6, 6}, {1, 1}, {24, 24}, {8, 8}}, {{7, 7}, {2, 2}, {26, 26}, {14, 14}},
            {{8, 8}, {3, 3}, {24, 24}, {20, 20}}, {{9, 9, 9}, {0, 0, 0}, {24, 24, 24}, {22, 22, 22}},
            {{10, 10, 10}, {0, 0, 0}, {24, 24, 24}, {14, 14, 14}}, {{11, 11}, {-1, -1}, {0, 0}, {0, 0}},
            {{12, 12}, {0, 0}, {14, 14}, {14, 14}}, {{13}, {-1}, {0}, {0}}};

    public static void main(String[] args) throws IOException
    {
        String out = args[0] + "/";
        new java.io.File(out).mkdirs();
        write(out + "m.dat", png(15, 66, 0xf4a0b8), png(12, 55, 0xf8d0dc), png(120, 60, 0x2050a0),
                png(120, 60, 0xa02818), png(160, 50, 0x803010), png(175, 40, 0x707070));
        write(out + "b.dat", png(176, 140, 0x5a7a3a), png(176, 140, 0x3a5a7a), png(176, 140, 0x6a4a6a),
                png(176, 140, 0x7a6a3a));
        write(out + "s.dat", tone(1), tone(3), tone(5), tone(6), tone(8));
        write(out + "g.dat", png(6 * 22, 6, 0xd0d0e0), png(6 * 10, 10, 0xe0c040), png(6 * 18, 6, 0xa0e0f0));
        write(out + "w.dat", weapon(18, 6), weapon(22, 6), weapon(10, 10));
        fighter(out + "HMain.dat", "sword", 0xc03020, 0x3050c0, new int[]{4, 5, 4}, new int[]{6, 6, 9, 8},
                "Press 4,5 then 4 for the crescent moon slash.", "Press 8,9,6 then 6 for the hurricane.",
                part("f", 14, 15, 0), part("g", 16, 17, 0), 35,
                "My sword is hungry. Draw yours!", "A shadow with my face? I will cut it down.",
                "Train harder, then come again.", "My dark half lies beaten.", "The last shadows fall to my sword.");
        fighter(out + "NMain.dat", "blade", 0x40a0e0, 0xe06080, new int[]{6, 5, 2}, new int[]{6, 9, 6},
                "Press 2,5 then 6 for the high jump attack.", "Press 6,9 then 6 for the low jump attack.",
                part("j", 14, 15, 0), part("a", 16, 17, 0), 30,
                "The mountain gods guide my blade.", "You wear my face, but not my heart.",
                "Nature was on my side.", "My own shadow could not stop me.", "The land is calm again.");
        fighter(out + "GMain.dat", "claws", 0x40a040, 0xa040a0, new int[]{4, 4, 5}, new int[]{6, 4, 5},
                "Press 5,4 then 4 for the buzz saw.", "Press 5,4 then 6 for the poison cloud.",
                part("a", 14, 15, 0), part("p", 16, 17, 12), 40,
                "Heh heh. Come closer.", "Two of me? One too many.",
                "Too slow for my claws.", "Only one of me walks away.", "Dark or light, I still win.");
        fighter(out + "CMain.dat", "charlottesword", 0xe0d040, 0x8040e0, new int[]{5, 8, 8, 5}, new int[]{4, 5, 8},
                "Press 5,8,8 then 5 for the power graduation.", "Press 8,5 then 4 for the splash font.",
                part("p", 14, 15, 14), part("a", 16, 17, 0), 35,
                "En garde! Show me your skill.", "An impostor! Defend yourself.",
                "Elegance wins the day.", "The false one is gone.", "Justice stands to the end.");
    }

    /** GameState.readChunks: a short count, then each chunk as an int length and its bytes. */
    static void write(String path, byte[]... chunks) throws IOException
    {
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(path)))
        {
            o.writeShort(chunks.length);
            for (byte[] c : chunks)
            {
                o.writeInt(c.length);
                o.write(c);
            }
        }
    }

    static byte[] png(int w, int h, int rgb)
    {
        return png(w, h, new int[]{rgb}, new byte[w * h]);
    }

    /** An indexed-colour PNG; with two palette entries, entry 0 is transparent. */
    static byte[] png(int w, int h, int[] palette, byte[] pixels)
    {
        try
        {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(w);
            ihdr.writeInt(h);
            ihdr.write(new byte[]{8, 3, 0, 0, 0});
            chunk(o, "IHDR", header.toByteArray());
            byte[] plte = new byte[palette.length * 3];
            for (int i = 0; i < palette.length; i++)
            {
                plte[i * 3] = (byte) (palette[i] >> 16);
                plte[i * 3 + 1] = (byte) (palette[i] >> 8);
                plte[i * 3 + 2] = (byte) palette[i];
            }
            chunk(o, "PLTE", plte);
            if (palette.length > 1)
            {
                chunk(o, "tRNS", new byte[]{0});
            }
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(image))
            {
                for (int y = 0; y < h; y++)
                {
                    z.write(0);
                    z.write(pixels, y * w, w);
                }
            }
            chunk(o, "IDAT", image.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return b.toByteArray();
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    /** Tone data in the layout of GameState.toneData, with the one note changed. */
    static byte[] tone(int note)
    {
        String bits = "00000010" + "01001010" + "0011101" + "010" + "00000001" + "000" + "00" + "0010" + "00000110"
                + "100" + "11000" + "011" + "01" + "101" + "0111" + "010" + "01" + "001"
                + String.format("%4s", Integer.toBinaryString(note)).replace(' ', '0') + "100" + "00";
        bits += "0000000".substring(0, (8 - bits.length() % 8) % 8) + "00000000";
        byte[] data = new byte[bits.length() / 8];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
        }
        return data;
    }

    /** GameState.loadWeapon: six frames, each box the whole cell. */
    static byte[] weapon(int w, int h) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[]{(byte) w, (byte) h, 6});
        for (int side : new int[]{0, 0, w, h})
        {
            ints(o, new int[]{side, side, side, side, side, side});
        }
        return b.toByteArray();
    }

    /** An int count (or the int that is skipped) and the ints. */
    static void ints(DataOutputStream o, int[] values) throws IOException
    {
        o.writeInt(values.length);
        for (int v : values)
        {
            o.writeInt(v);
        }
    }

    static void text(DataOutputStream o, String s) throws IOException
    {
        o.write(s.length());
        o.writeBytes(s);
    }

    /** A special move for GameState.readPart: its type, two sheet frames played in turn with the
     * weapon held in front, and for type "p" its speed and its path of offset frames. */
    static byte[] part(String type, int frame1, int frame2, int speed) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        text(o, type);
        ints(o, new int[]{frame1, frame2, frame1, frame2});
        ints(o, new int[]{4, 4, 5, 5});
        ints(o, new int[]{22, 22, 22, 22});
        ints(o, new int[]{12, 12, 16, 16});
        if (type.equals("p"))
        {
            o.write(speed);
            ints(o, new int[]{frame2, frame1});
        } else if (type.equals("j"))
        {
            o.write(5);
            o.write(8);
        }
        return b.toByteArray();
    }

    /** A fighter pack for GameState.loadCharacter: its data, the two palettes and the sheet less
     * its palette. */
    static void fighter(String path, String weapon, int colour1, int colour2, int[] comboA, int[] comboB,
                        String hintA, String hintB, byte[] partA, byte[] partB, int attackChance,
                        String... labels) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[]{FW, FH, 4, 20, FRAMES});
        text(o, weapon);
        o.write(GROUPS.length);
        for (int[][] group : GROUPS)
        {
            ints(o, group[0]);
            for (int i = 1; i < 4; i++)
            {
                ints(o, group[i]);
            }
        }
        for (int side = 0; side < 4; side++)
        {
            o.writeInt(FRAMES);
            for (int[] box : BOXES)
            {
                o.writeInt(box[side]);
            }
        }
        o.write(0);
        text(o, hintA);
        text(o, hintB);
        o.write(2);
        ints(o, comboA);
        ints(o, comboB);
        o.write(partA);
        o.write(partB);
        int[][] damage = {{8, 5, 7, 9}, {10, 6, 8, 10}, {6, 4, 5, 7}, {5, 3, 4, 5}, {10, 6, 8, 10}, {14, 14, 16, 18},
                {16, 16, 18, 20}};
        int[] stun = {3, 3, 2, 2, 3, 5, 6};
        for (int[] row : damage)
        {
            ints(o, row);
        }
        for (int s : stun)
        {
            ints(o, new int[]{1, s});
        }
        for (int i = 0; i < 7; i++)
        {
            o.writeInt(50);
        }
        o.writeInt(40);
        o.writeInt(30);
        o.writeInt(attackChance);
        o.write(labels.length);
        for (String label : labels)
        {
            text(o, label);
        }

        byte[] pixels = new byte[COLUMNS * FW * (FRAMES / COLUMNS) * FH];
        for (int f = 0; f < FRAMES; f++)
        {
            int[] box = BOXES[f];
            for (int y = box[1]; y < Math.min(FH, box[1] + box[3]); y++)
            {
                for (int x = box[0]; x < Math.min(FW, box[0] + box[2]); x++)
                {
                    pixels[((f / COLUMNS) * FH + y) * COLUMNS * FW + (f % COLUMNS) * FW + x] = 1;
                }
            }
        }
        byte[] sheet1 = png(COLUMNS * FW, (FRAMES / COLUMNS) * FH, new int[]{0, colour1}, pixels);
        byte[] sheet2 = png(COLUMNS * FW, (FRAMES / COLUMNS) * FH, new int[]{0, colour2}, pixels);
        // The PLTE chunk follows the signature (8) and IHDR (25); it is 12 bytes plus 3 a colour.
        int at = 33, length = 12 + 6;
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(rest);
        r.writeInt(sheet1.length - length);
        r.writeInt(at);
        r.write(sheet1, 0, at);
        r.write(sheet1, at + length, sheet1.length - at - length);
        write(path, b.toByteArray(), run(Arrays.copyOfRange(sheet1, at, at + length)),
                run(Arrays.copyOfRange(sheet2, at, at + length)), rest.toByteArray());
    }

    static byte[] run(byte[] bytes) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(bytes.length);
        o.write(bytes);
        return b.toByteArray();
    }
}
