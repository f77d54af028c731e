/*
 * Reads the type-8 NPC placement layer from a map buffer into immutable records and draws the
 * enabled ones onto a caller-supplied canvas. parse turns each 11-byte record into an
 * NpcPlacement. render calls parse, then sends each enabled row down one of two paths. Rows with a
 * non-zero flag byte get an actor sprite by id; the rest get a frame decoded from an NPC archive
 * folder found through the field data tables. Both paths end in paste, and render finishes by
 * writing a summary of drawn, skipped and unresolved rows to an optional log.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Parses and draws the NPC placement layer. */
public final class NpcRenderer {
    private NpcRenderer() {}

    /** Layer type id of NPC placement data. */
    public static final int LAYER_TYPE = 8;

    /**
     * Bytes per record: s16 x, s16 y, u8 direction, u8 visible, u16 npcId, u16 param and u8 flag,
     * so 2+2+1+1+2+2+1 = 11. parse steps by this amount after the 8-byte header.
     */
    public static final int RECORD_SIZE = 11;

    /** State value of NPCs that are drawn from the start. */
    public static final int INITIAL_ENABLED = 1;

    /** State value of NPCs that start hidden. */
    public static final int INITIAL_DISABLED = 0;

    /**
     * One decoded placement. x and y keep their signed values, while the compact constructor holds
     * the other fields in unsigned ranges, so a record built by hand behaves like one read by
     * parse.
     */
    public record NpcPlacement(
            int x,
            int y,
            int direction,      // record[4]: initial facing code
            int visible,        // record[5]: INITIAL_ENABLED or INITIAL_DISABLED
            int npcId,          // record[6]: source NPC record id
            int param,          // record[8]: script selector
            int flag) {         // record[10]: non-zero selects the alternate actor sprite

        public NpcPlacement {
            // Masking keeps direct construction consistent with parse. For example, a direction of
            // -1 is stored as 255, and an npcId of 0x12345 as 0x2345.
            direction = direction & 0xFF;
            visible = visible & 0xFF;
            npcId = npcId & 0xFFFF;
            param = param & 0xFFFF;
            flag = flag & 0xFF;
        }

        /**
         * Only the exact value INITIAL_ENABLED counts as enabled. Any other state byte, not just
         * INITIAL_DISABLED, makes the row disabled, and render skips it.
         */
        public boolean initiallyEnabled() {
            return visible == INITIAL_ENABLED;
        }

        public boolean initiallyDisabled() {
            return !initiallyEnabled();
        }

        /** Source NPC record id; may be remapped to an archive id through the field data tables. */
        public int sourceRecordIndex() {
            return npcId;
        }

        public int normalScriptSelector() {
            return param;
        }

        /** 0 = sprite from the NPC archive folder; non-zero = actor sprite looked up by id. */
        public int actorSourceMode() {
            return flag;
        }

        /** Raw initial facing code. */
        public int initialFacingCode() {
            return direction;
        }

        /** Raw script-state byte: INITIAL_ENABLED or INITIAL_DISABLED. */
        public int initialState() {
            return visible;
        }

        /** Alias accessors. */
        public int facingCode() {
            return initialFacingCode();
        }

        /**
         * Returns the raw state byte, not a boolean, so 1 here means enabled despite the name.
         */
        public int initialDisabled() {
            return initialState();
        }

        public int sourceId() {
            return sourceRecordIndex();
        }

        public int scriptSelector() {
            return normalScriptSelector();
        }
    }

    /**
     * Returns an empty list for a null buffer, a buffer shorter than the 8-byte header, or a layer
     * type other than 8. The row count is the smaller of the header count (a negative count reads
     * as 0) and the whole records that fit. For example, a 30-byte buffer gives (30 - 8) / 11 = 2
     * rows even if the header says 5, and a partial trailing record is ignored. The result is an
     * unmodifiable copy.
     */
    public static List<NpcPlacement> parse(byte[] mapData) {
        if (mapData == null || mapData.length < 8) return List.of();
        if (BinaryUtil.u32(mapData, 0) != LAYER_TYPE) return List.of();

        int fileCount = Math.max(0, BinaryUtil.u32(mapData, 4));
        int available = Math.max(0, (mapData.length - 8) / RECORD_SIZE);
        int count = Math.min(fileCount, available);
        ArrayList<NpcPlacement> out = new ArrayList<>(count);

        int o = 8;
        for (int i = 0; i < count; i++) {
            out.add(new NpcPlacement(
                    BinaryUtil.s16(mapData, o),
                    BinaryUtil.s16(mapData, o + 2),
                    BinaryUtil.u8(mapData, o + 4),
                    BinaryUtil.u8(mapData, o + 5),
                    BinaryUtil.u16(mapData, o + 6),
                    BinaryUtil.u16(mapData, o + 8),
                    BinaryUtil.u8(mapData, o + 10)));
            o += RECORD_SIZE;
        }
        return List.copyOf(out);
    }

    public static int render(byte[] mapData,
                             Path npcRoot,
                             FieldDataTables tables,
                             BufferedImage canvas,
                             StringBuilder log) {
        return render(mapData, npcRoot, tables, canvas, 0, log);
    }

    /**
     * Passes null for both actor-sprite paths, so alternate-mode rows see an empty id table.
     */
    public static int render(byte[] mapData,
                             Path npcRoot,
                             FieldDataTables tables,
                             BufferedImage canvas,
                             int animationFrame,
                             StringBuilder log) {
        return render(mapData, npcRoot, null, null, tables, canvas, animationFrame, log);
    }

    /**
     * Draws NPC placements, also resolving alternate-mode actor sprites.
     *
     * @param pokeIdTxtPath id table read by {@link PokemonRenderer#parsePokeIdTxt}; used
     *                      to look up alternate-mode actor sprites.
     */
    public static int render(byte[] mapData,
                             Path npcRoot,
                             Path pokeRoot,
                             Path pokeIdTxtPath,
                             FieldDataTables tables,
                             BufferedImage canvas,
                             int animationFrame,
                             StringBuilder log) {
        List<NpcPlacement> rows = parse(mapData);
        if (rows.isEmpty()) {
            append(log, "  NPC: 0 placements\n");
            return 0;
        }
        // The empty case above logs before this check, but a null canvas with placements returns 0
        // without logging anything.
        if (canvas == null) return 0;

        // Without an NPC folder the index is empty, so every folder-mode row ends up in
        // missingArchives rather than failing.
        Map<Integer, Path> byId = npcRoot == null || !Files.isDirectory(npcRoot)
                ? Map.of()
                : SpriteArchive.indexNpcFolder(npcRoot);
        Map<Integer, Integer> spritePoke = pokeIdTxtPath == null
                ? Map.of()
                : PokemonRenderer.parsePokeIdTxt(pokeIdTxtPath);
        Graphics2D g2 = canvas.createGraphics();
        int drawn = 0;
        int skippedDisabled = 0;
        int actorPath = 0;
        int safeFrame = Math.max(0, animationFrame);
        // Insertion-ordered sets keep each unresolved id once, in first-seen order, for the log
        // preview.
        Set<Integer> missingArchives = new LinkedHashSet<>();
        Set<Integer> undecoded = new LinkedHashSet<>();
        Set<Integer> missingPokemon = new LinkedHashSet<>();
        Map<Integer, Integer> remaps = new LinkedHashMap<>();
        for (NpcPlacement row : rows) {
            // Disabled rows are counted and skipped before the mode check, so a disabled
            // alternate-mode row is not counted in actorPath.
            if (row.initiallyDisabled()) {
                skippedDisabled++;
                continue;
            }
            // Alternate mode looks the sprite up by the row's id through the id table; the field
            // data remap below does not apply to it.
            if (row.actorSourceMode() != 0) {
                actorPath++;
                Optional<Sprite> actor = PokemonRenderer.spriteForId(row.sourceRecordIndex(),
                        pokeRoot, spritePoke);
                if (actor.isEmpty()) {
                    missingPokemon.add(row.sourceRecordIndex());
                    continue;
                }
                paste(g2, canvas, actor.get(), row.x(), row.y());
                drawn++;
                continue;
            }
            // Map the source record id to its archive id through the field data tables;
            // the archive lookup falls back to the source id.
            int sourceId = row.sourceRecordIndex();
            int archiveId = tables == null ? sourceId : tables.npcArchiveId(sourceId).orElse(sourceId);
            // remaps keeps one entry per source id, so the logged count is the number of distinct
            // remapped ids.
            if (archiveId != sourceId) remaps.put(sourceId, archiveId);
            // The folder index is keyed by 16-bit id. If the remapped id has no folder, the raw
            // source id is tried, and a miss is reported under the remapped id.
            Path archiveDir = byId.get(archiveId & 0xFFFF);
            if (archiveDir == null) archiveDir = byId.get(sourceId & 0xFFFF);
            if (archiveDir == null) {
                missingArchives.add(archiveId);
                continue;
            }
            Optional<Sprite> frame = NpcSpriteDecoder.decodeFrame(
                    archiveDir, "s", row.initialFacingCode(), safeFrame);
            if (frame.isEmpty()) {
                undecoded.add(archiveId);
                continue;
            }
            // drawn counts every row handed to paste, including sprites that paste skips because
            // they lie fully off the canvas.
            paste(g2, canvas, frame.get(), row.x(), row.y());
            drawn++;
        }
        g2.dispose();

        // The summary reads like "  NPC: 5/8 drawn, 2 initially disabled, 1 alternate mode", with
        // each optional part present only when its count is non-zero.
        append(log, "  NPC: " + drawn + "/" + rows.size() + " drawn");
        if (skippedDisabled > 0) append(log, ", " + skippedDisabled + " initially disabled");
        if (actorPath > 0) append(log, ", " + actorPath + " alternate mode");
        append(log, "\n");
        if (!remaps.isEmpty()) {
            append(log, "  NPC fielddata remaps: " + remaps.size() + "\n");
        }
        if (!missingArchives.isEmpty()) {
            append(log, "  NPC archives missing: " + previewIds(missingArchives, "n") + "\n");
        }
        if (!undecoded.isEmpty()) {
            append(log, "  NPC decode failed: " + previewIds(undecoded, "n") + "\n");
        }
        if (!missingPokemon.isEmpty()) {
            append(log, "  Alternate actor sprites unresolved: "
                    + previewIds(missingPokemon, "0x") + "\n");
        }
        return drawn;
    }

    /** Draws the sprite anchored at (x, y); skips it when it lies fully outside the canvas. */
    static void paste(Graphics2D g2,
                              BufferedImage canvas,
                              Sprite sprite,
                              int x,
                              int y) {
        BufferedImage img = sprite.image();
        // The anchor is subtracted: a row at x = 100 with anchorX = 16 draws from x = 84.
        int drawX = x - sprite.anchorX();
        int drawY = y - sprite.anchorY();
        // Skips only sprites with no overlap at all. A 32-pixel-wide image at drawX = -32 ends at
        // 0 and is skipped, while one at drawX = -31 still draws one column.
        if (drawX >= canvas.getWidth() || drawY >= canvas.getHeight()
                || drawX + img.getWidth() <= 0 || drawY + img.getHeight() <= 0) {
            return;
        }
        g2.drawImage(img, drawX, drawY, null);
    }

    /**
     * Joins ids with commas and shows at most 20. On the 21st id the counter reaches 21 after the
     * separator is added, so the text ends in ", ...". With radix "0x", each id prints as four hex
     * digits of its low 16 bits. Any other radix string is used as a prefix before an
     * at-least-three-digit decimal, so "n" and 7 give n007.
     */
    static String previewIds(Set<Integer> ids, String radix) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int id : ids) {
            if (n++ > 0) out.append(", ");
            if (n > 20) {
                out.append("...");
                break;
            }
            if ("0x".equals(radix)) {
                out.append(String.format("0x%04X", id & 0xFFFF));
            } else {
                out.append(radix).append(String.format("%03d", id));
            }
        }
        return out.toString();
    }

    /**
     * Lets callers pass a null log.
     */
    static void append(StringBuilder sb, String s) {
        if (sb != null) sb.append(s);
    }
}
