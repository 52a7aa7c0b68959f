import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Writes the game's binary data into src/main/resources: the menu atlas m.n, the stage atlas a.l
 * (in the format SpriteAtlas.load reads), the blank placeholder images, the font strips and the
 * silent sound slots. Geometry is for screen class 3 (176x220). Run from the repository root:
 * java tools/Resources.java
 */
public class Resources {
    static final String OUT = "src/main/resources/";

    static final int NONE = 255, NOTHING = 101, TOGGLE_SOUND = 102, TOGGLE_MUSIC = 103, EXIT = 105;

    // Anchors: TOP|LEFT, TOP|RIGHT, TOP|HCENTER.
    static final int LEFT = 20, RIGHT = 24, CENTER = 17;

    // Text modes: x from the left or from the centre, y from the top or from the bottom.
    static final int FROM_TOP = 0, CENTRED = 1, FROM_BOTTOM = 3, CENTRED_FROM_BOTTOM = 4, RIGHT_FROM_BOTTOM = 5;

    /** One atlas: images, frames per image, frame lists, sprite sets and scenes. */
    static class Atlas {
        final int phase;
        final List<Integer> letters = new ArrayList<>();
        final List<List<int[]>> frames = new ArrayList<>();
        final List<int[][]> frameLists = new ArrayList<>();
        final List<int[][][]> spriteSets = new ArrayList<>();
        final List<byte[]> scenes = new ArrayList<>();

        Atlas(int phase) {
            this.phase = phase;
        }

        int image(int letter) {
            letters.add(letter);
            frames.add(new ArrayList<>());
            return letters.size() - 1;
        }

        int frame(int image, int w, int h) {
            frames.get(image).add(new int[] {0, 0, w, h});
            return frames.get(image).size() - 1;
        }

        int frameList(int[]... parts) {
            frameLists.add(parts);
            return frameLists.size() - 1;
        }

        /** A sprite set: each frame is a list of parts {image, frame, x, y}. */
        int spriteSet(int[][]... setFrames) {
            spriteSets.add(setFrames);
            return spriteSets.size() - 1;
        }

        /**
         * Entries are {id, flag, height, x, y}; texts {font, text, x, y, anchor, mode, width, gap};
         * state the ten state bytes.
         */
        void scene(int[][] background, int[][] sprites, int[][] texts, int... state) {
            Bytes b = new Bytes();
            for (int[][] entries : new int[][][] {background, sprites}) {
                b.u8(entries.length);
                for (int[] e : entries) {
                    b.u8(e[0]).u8(e[1]).u16(e[2]).u16(e[3]).u16(e[4]);
                }
            }
            b.u8(texts.length);
            for (int[] t : texts) {
                b.u8(t[0]).u8(t[1]).u16(t[2]).u16(t[3]).u8(t[4]).u8(t[5]).u8(t[6]).u8(t[7]);
            }
            for (int s : state) {
                b.u8(s);
            }
            scenes.add(b.toByteArray());
        }

        byte[] bytes() {
            List<List<byte[]>> tables = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                tables.add(new ArrayList<>());
            }
            for (int i = 0; i < frames.size(); i++) {
                Bytes b = new Bytes();
                for (int[] f : frames.get(i)) {
                    b.u8(i).u16(f[0]).u16(f[1]).u16(f[2]).u16(f[3]);
                }
                tables.get(0).add(b.toByteArray());
            }
            for (int[][] list : frameLists) {
                Bytes b = new Bytes().u8(list.length);
                parts(b, list);
                tables.get(1).add(b.toByteArray());
            }
            for (int[][][] set : spriteSets) {
                // Frame count, a second header byte kept 0, then start and count of each frame's
                // parts, then the parts.
                Bytes b = new Bytes().u8(set.length).u8(0);
                int start = 0;
                for (int[][] f : set) {
                    b.u8(start).u8(f.length);
                    start += f.length;
                }
                for (int[][] f : set) {
                    parts(b, f);
                }
                tables.get(2).add(b.toByteArray());
            }
            tables.get(4).addAll(scenes);

            int offset = 2 + letters.size();
            for (List<byte[]> table : tables) {
                offset += 1 + 2 * table.size();
            }
            Bytes header = new Bytes().u8(phase).u8(letters.size());
            letters.forEach(header::u8);
            Bytes body = new Bytes();
            for (List<byte[]> table : tables) {
                header.u8(table.size());
                for (byte[] block : table) {
                    header.u16(offset + body.size());
                    body.write(block, 0, block.length);
                }
            }
            header.write(body.toByteArray(), 0, body.size());
            return header.toByteArray();
        }

        static void parts(Bytes b, int[][] parts) {
            for (int[] p : parts) {
                b.u8(p[0]).u8(p[1]).u16(p[2]).u16(p[3]);
            }
        }
    }

    static class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16(int v) {
            return u8(v >> 8).u8(v & 0xFF);
        }
    }

    static int[] part(int image, int frame, int x, int y) {
        return new int[] {image, frame, x, y};
    }

    /** An outline of four one-colour bars: frames for a horizontal and a vertical bar. */
    static int[][] outline(int image, int hBar, int vBar, int w, int h, int thickness) {
        return new int[][] {part(image, hBar, 0, 0), part(image, hBar, 0, h - thickness),
            part(image, vBar, 0, 0), part(image, vBar, w - thickness, 0)};
    }

    static int[][] concat(int[][] a, int[]... b) {
        int[][] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static int[] text(int font, int index, int x, int y, int anchor, int mode, int width) {
        return new int[] {font, index, x, y, anchor, mode, width, 0};
    }

    static int[] entry(int id, int x, int y) {
        return new int[] {id, 0, 0, x, y};
    }

    // === m.n: the menu scenes ===

    static byte[] menu() {
        Atlas a = new Atlas(0);
        int[] title = new int[4], bar = new int[4], box = new int[4], hBox = new int[4], vBox = new int[4];
        int[] hLine = new int[4], vLine = new int[4], block = new int[4], dot = new int[4], dot3 = new int[4];
        // Image i is /img/a.png to /img/d.png; GameScreen loads the one a scene needs.
        for (int i = 0; i < 4; i++) {
            a.image(i);
            title[i] = a.frame(i, 160, 26);
            bar[i] = a.frame(i, 120, 14);
            box[i] = a.frame(i, 12, 12);
            hBox[i] = a.frame(i, 12, 2);
            vBox[i] = a.frame(i, 2, 12);
            hLine[i] = a.frame(i, 120, 2);
            vLine[i] = a.frame(i, 2, 130);
            block[i] = a.frame(i, 116, 10);
            dot[i] = a.frame(i, 2, 2);
            dot3[i] = a.frame(i, 3, 3);
        }
        int[] titles = new int[4];
        for (int i = 0; i < 4; i++) {
            titles[i] = a.frameList(part(i, title[i], 0, 0));
        }

        // Sprite sets 0 and 1: the two worlds, a frame per progress 0 to 10 with a block per level.
        for (int world = 0; world < 2; world++) {
            int[][][] setFrames = new int[11][][];
            for (int p = 0; p <= 10; p++) {
                setFrames[p] = new int[][] {part(1, hLine[1], 0, 12), part(1, hLine[1], 0, 140),
                    part(1, vLine[1], 0, 12), part(1, vLine[1], 118, 12)};
                for (int k = 0; k < p; k++) {
                    setFrames[p] = concat(setFrames[p], part(1, block[1], 2, 130 - 12 * k));
                }
            }
            a.spriteSet(setFrames);
        }
        int startMark = a.spriteSet(new int[][] {part(1, hLine[1], 0, 0), part(1, hLine[1], 0, 3)});
        int tab = a.spriteSet(new int[][] {part(1, box[1], 0, 0)});
        // The countdown: a bar that grows by 6 pixels a frame.
        int[][][] countdown = new int[6][][];
        for (int k = 0; k < 6; k++) {
            countdown[k] = new int[1 + k][];
            for (int n = 0; n <= k; n++) {
                countdown[k][n] = part(1, box[1], 6 * n, 0);
            }
        }
        int count = a.spriteSet(countdown);
        int highlight = a.spriteSet(new int[][] {part(0, bar[0], 0, 0)});
        // An option's state: 0 off, an empty box; 1 on, a full one.
        int option = a.spriteSet(outline(0, hBox[0], vBox[0], 12, 12, 2), new int[][] {part(0, box[0], 0, 0)});
        int empty = a.spriteSet(new int[0][]);
        // Particles: 13 and 14 on the world select, 19 and 20 elsewhere; one higher on screen
        // classes 4 and 5.
        for (int image : new int[] {1, 0}) {
            while (a.spriteSets.size() < (image == 1 ? 13 : 19)) {
                a.spriteSet(new int[0][]);
            }
            a.spriteSet(new int[][] {part(image, dot[image], 0, 0)});
            a.spriteSet(new int[][] {part(image, dot3[image], 0, 0)});
            a.spriteSet(new int[][] {part(image, dot[image], 0, 0)});
        }

        int[][] none = new int[0][];
        int[][] menuTitle = {entry(titles[0], 8, 8)};
        int[] select = text(0, 8, 2, 12, LEFT, FROM_BOTTOM, 176);
        int[] back = text(0, 9, 2, 12, RIGHT, RIGHT_FROM_BOTTOM, 176);
        int[] allNone = {NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE};

        a.scene(none, none, none, allNone);
        // 1 to 5: the main menu, Play to Exit highlighted.
        int[] fire = {7, 9, 14, 16, EXIT};
        for (int item = 1; item <= 5; item++) {
            int[][] texts = new int[7][];
            texts[0] = text(1, 25, 0, 16, CENTER, CENTRED, 176);
            for (int t = 0; t < 5; t++) {
                texts[1 + t] = text(0, t, 0, 60 + 20 * t, CENTER, CENTRED, 176);
            }
            texts[6] = select;
            a.scene(menuTitle, new int[][] {entry(highlight, 28, 37 + 20 * item)}, texts,
                NONE, NONE, (item + 3) % 5 + 1, item % 5 + 1, fire[item - 1], NONE, NONE, NONE, NONE, NONE);
        }
        // 6: how to play, before the first game.
        a.scene(menuTitle, none, new int[][] {text(1, 5, 0, 16, CENTER, CENTRED, 176),
            text(0, 6, 8, 50, LEFT, FROM_TOP, 160), text(0, 7, 8, 100, LEFT, FROM_TOP, 160),
            text(0, 0, 2, 12, LEFT, FROM_BOTTOM, 176), back},
            NONE, NONE, NONE, NONE, 7, NONE, 1, NONE, NONE, NONE);
        // 7: the world select. The code scrolls, starts a level and shows the percentages.
        a.scene(none, new int[][] {entry(0, 28, 0), entry(1, 28, 0), entry(startMark, 28, 148),
            entry(tab, 74, 160), entry(tab, 90, 160), entry(empty, 0, 0), entry(empty, 0, 0),
            entry(empty, 0, 0), entry(count, 70, 100)},
            new int[][] {text(0, 12, 0, 40, CENTER, CENTRED_FROM_BOTTOM, 176),
                text(0, 0, 2, 12, LEFT, FROM_BOTTOM, 176), back},
            NOTHING, NOTHING, NONE, NONE, NOTHING, NONE, 1, NONE, NONE, NONE);
        a.scene(none, none, none, allNone);
        // 9 to 11: Sound, Music and Back of the options; sprite sets 1 and 2 show the options.
        int[] toggle = {TOGGLE_SOUND, TOGGLE_MUSIC, 2};
        for (int item = 0; item < 3; item++) {
            a.scene(menuTitle, new int[][] {entry(highlight, 24, 67 + 30 * item), entry(option, 150, 68),
                entry(option, 150, 98)},
                new int[][] {text(1, 1, 0, 16, CENTER, CENTRED, 176), text(0, 10, 30, 70, LEFT, FROM_TOP, 176),
                    text(0, 11, 30, 100, LEFT, FROM_TOP, 176), text(0, 9, 30, 130, LEFT, FROM_TOP, 176), select, back},
                NONE, NONE, 9 + (item + 2) % 3, 9 + (item + 1) % 3, toggle[item], NONE, 2, NONE, NONE, NONE);
        }
        // 12: congratulations, after the ending.
        a.scene(menuTitle, none, new int[][] {text(1, 19, 0, 16, CENTER, CENTRED, 176),
            text(0, 20, 8, 60, LEFT, FROM_TOP, 160), text(0, 28, 2, 12, LEFT, FROM_BOTTOM, 176)},
            NONE, NONE, NONE, NONE, 1, NONE, NONE, NONE, NONE, NONE);
        a.scene(none, none, none, allNone);
        // 14 and 15: the help pages; 16: about. Fire and the right soft key as in soft.
        int[] pageTitles = {2, 2, 3};
        int[][] lines = {{13, 14}, {15, 16, 30}, {17, 18}};
        int[][] soft = {{23, 15, 3}, {26, 3, 3}, {26, 4, 4}};
        for (int page = 0; page < 3; page++) {
            int[][] texts = new int[lines[page].length + 3][];
            texts[0] = text(1, pageTitles[page], 0, 16, CENTER, CENTRED, 176);
            for (int line = 0; line < lines[page].length; line++) {
                texts[1 + line] = text(0, lines[page][line], 8, 50 + 40 * line, LEFT, FROM_TOP, 160);
            }
            texts[texts.length - 2] = text(0, soft[page][0], 2, 12, LEFT, FROM_BOTTOM, 176);
            texts[texts.length - 1] = back;
            a.scene(new int[][] {entry(titles[3], 8, 8)}, none, texts,
                NONE, NONE, NONE, NONE, soft[page][1], NONE, soft[page][2], NONE, NONE, NONE);
        }
        // 17: the ending, shown when both worlds are complete.
        a.scene(new int[][] {entry(titles[2], 8, 8)}, none, new int[][] {text(1, 21, 0, 16, CENTER, CENTRED, 176),
            text(0, 22, 8, 60, LEFT, FROM_TOP, 160), text(0, 29, 8, 100, LEFT, FROM_TOP, 160),
            text(0, 28, 2, 12, LEFT, FROM_BOTTOM, 176)},
            NONE, NONE, NONE, NONE, 12, NONE, NONE, NONE, NONE, NONE);
        a.scene(none, none, none, allNone);
        a.scene(none, none, none, allNone);
        return a.bytes();
    }

    // === a.l: the stage ===

    static byte[] stage() {
        Atlas a = new Atlas(1);
        // Image 0 (/img/e.png) is dark, image 1 (/img/f.png) light, 2 to 9 (/img/g.png on) the colours.
        int dark = a.image(4), light = a.image(5);
        // Frame 0 of image 0 is the board's tile, as GameLayout draws it.
        a.frame(dark, 20, 20);
        int panel = a.frame(dark, 154, 20), banner = a.frame(dark, 126, 36);
        int timeFrame = a.frame(dark, 158, 3);
        int h25 = a.frame(light, 25, 2), v25 = a.frame(light, 2, 25), h48 = a.frame(light, 48, 2), v48 = a.frame(light, 2, 48);
        int h128 = a.frame(light, 128, 1), v11 = a.frame(light, 1, 11), fill128 = a.frame(light, 128, 11);
        int fill158 = a.frame(light, 158, 3), mark = a.frame(light, 6, 6), bigMark = a.frame(light, 8, 8);
        int[] flash = new int[4];
        for (int k = 0; k < 4; k++) {
            flash[k] = a.frame(light, 31 - 8 * k, 31 - 8 * k);
        }
        int[][][] cells = new int[8][][], pieces = new int[8][][];
        for (int c = 0; c < 8; c++) {
            int image = a.image(6 + c);
            int cell = a.frame(image, 19, 19), piece = a.frame(image, 40, 40);
            cells[c] = new int[][] {part(image, cell, 1, 1)};
            pieces[c] = new int[][] {part(image, piece, 1, 1)};
        }

        a.spriteSet(new int[][] {part(dark, panel, 0, 0)});
        a.spriteSet(outline(light, h25, v25, 25, 25, 2));
        a.spriteSet(cells);
        a.spriteSet(pieces);
        a.spriteSet(outline(light, h48, v48, 48, 48, 2));
        int[][][] clear = new int[4][][];
        for (int k = 0; k < 4; k++) {
            clear[k] = new int[][] {part(light, flash[k], 4 * k, 4 * k)};
        }
        a.spriteSet(clear);
        // 6 to 9: the slide arrows, right, left, up and down.
        int[][] arrows = {{14, 7}, {1, 7}, {7, 1}, {7, 14}};
        for (int[] at : arrows) {
            a.spriteSet(new int[][] {part(light, mark, at[0], at[1])});
        }
        a.spriteSet(new int[0][]);
        a.spriteSet(new int[0][]);
        a.spriteSet(new int[][] {part(light, mark, 0, 0)}, new int[][] {part(light, bigMark, 0, 0)},
            new int[][] {part(light, mark, 0, 0)});
        a.spriteSet(new int[][] {part(dark, banner, 0, 0)}, new int[][] {part(dark, banner, 0, 0)});
        a.spriteSet(outline(light, h128, v11, 128, 11, 1), new int[][] {part(light, fill128, 0, 0)});
        a.spriteSet(new int[][] {part(dark, timeFrame, 0, 0)}, new int[][] {part(light, fill158, 0, 0)});
        return a.bytes();
    }

    static void write(String name, byte[] data) throws Exception {
        File file = new File(OUT + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** A blank placeholder: one colour all over. */
    static void image(String name, int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        write(name, png.toByteArray());
    }

    public static void main(String[] args) throws Exception {
        write("m.n", menu());
        write("a.l", stage());
        int[] menuColours = {0x0E2F66, 0x2E7D32, 0xC8A000, 0x5A2A82};
        for (int i = 0; i < 4; i++) {
            image("img/" + (char) ('a' + i) + ".png", 176, 220, menuColours[i]);
        }
        image("img/e.png", 176, 48, 0x404040);
        image("img/f.png", 176, 48, 0xF0F0F0);
        int[] cellColours = {0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0x00ACC1, 0xFB8C00, 0x6D4C41};
        for (int c = 0; c < 8; c++) {
            image("img/" + (char) ('g' + c) + ".png", 42, 42, cellColours[c]);
        }
        // The font strips: 94 glyphs, '!' to '~', of the size in each metrics.txt.
        image("f0/glyphs.png", 94 * 6, 8, 0xFFFFFF);
        image("f1/glyphs.png", 94 * 7, 10, 0xFFFFFF);
        // The sound slots: a tenth of a second of silence each.
        AudioFormat format = new AudioFormat(8000f, 8, 1, false, false);
        for (int s = 0; s < 4; s++) {
            byte[] silence = new byte[800];
            Arrays.fill(silence, (byte) 0x80);
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, silence.length),
                AudioFileFormat.Type.WAVE, wav);
            write("s/" + s, wav.toByteArray());
        }
    }
}
