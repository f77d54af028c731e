/*
 * Reads the type-4 object placement layer and draws each placement's sprite onto a canvas. parse
 * decodes 12-byte records into ObjectPlacement values. render maps each row's definition id
 * through FieldDataTables to a target id and variant, then finds the archive in the indexed target
 * folder. It decodes one animation frame and pastes it at the row's position less the sprite
 * anchor. Rows that cannot be resolved are collected by failure kind and summarized in an optional
 * log, along with the placed count.
 */
package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Object record renderer for field object placements. */
public final class ObjectRenderer {
    private ObjectRenderer() {}

    /** Layer type id of object placement data. */
    public static final int LAYER_TYPE = 4;

    /** s16 x, s16 y, then u16 state, definition id, normal and touch script ids. */
    private static final int RECORD_SIZE = 12;

    /**
     * One decoded record: x and y are signed, and the other four fields are unsigned 16-bit.
     * ObjectEditorBackend.buildLayer writes them back in this order.
     */
    public record ObjectPlacement(
            int x,
            int y,
            int initialState,
            int targetDefinitionId,
            int normalScriptOverride,
            int touchScriptId) {}

    /**
     * Returns an empty list for a null buffer, fewer than 8 bytes, or a layer type other than 4.
     * For example, a 44-byte buffer holds (44 - 8) / 12 = 3 records. The result is unmodifiable.
     */
    public static List<ObjectPlacement> parse(byte[] mapData) {
        if (mapData == null || mapData.length < 8) return List.of();
        if (BinaryUtil.u32(mapData, 0) != LAYER_TYPE) return List.of();
        int maxRows = Math.max(0, (mapData.length - 8) / RECORD_SIZE);
        // The header count is capped at the rows the buffer can hold; a negative count from u32
        // reads as zero.
        int fileCount = Math.min(Math.max(0, BinaryUtil.u32(mapData, 4)), maxRows);
        ArrayList<ObjectPlacement> out = new ArrayList<>(fileCount);
        int o = 8;
        for (int i = 0; i < fileCount; i++) {
            out.add(new ObjectPlacement(
                    BinaryUtil.s16(mapData, o),
                    BinaryUtil.s16(mapData, o + 2),
                    BinaryUtil.u16(mapData, o + 4),
                    BinaryUtil.u16(mapData, o + 6),
                    BinaryUtil.u16(mapData, o + 8),
                    BinaryUtil.u16(mapData, o + 10)));
            o += RECORD_SIZE;
        }
        return List.copyOf(out);
    }

    public static int render(byte[] mapData,
                             Path targetRoot,
                             FieldDataTables tables,
                             BufferedImage canvas,
                             StringBuilder log) {
        return render(mapData, targetRoot, tables, canvas, 0, log);
    }

    public static int render(byte[] mapData,
                             Path targetRoot,
                             FieldDataTables tables,
                             BufferedImage canvas,
                             int animationFrame,
                             StringBuilder log) {
        List<ObjectPlacement> rows = parse(mapData);
        if (rows.isEmpty()) {
            append(log, "  Objects: 0 placements\n");
            return 0;
        }
        // With no placements, render logs and returns 0. A null canvas returns 0 silently. A
        // missing target folder logs the placement count and returns 0.
        if (canvas == null) return 0;
        if (targetRoot == null || !Files.isDirectory(targetRoot)) {
            append(log, "  Objects: " + rows.size()
                    + " placements, but target folder is missing\n");
            return 0;
        }

        Map<Integer, List<Path>> byTarget = SpriteArchive.indexTargetFolder(targetRoot);
        Graphics2D g2 = canvas.createGraphics();
        int placed = 0;
        int fallbackUsed = 0;
        int safeFrame = Math.max(0, animationFrame);
        Set<String> undecoded = new LinkedHashSet<>();
        Set<String> missingArchive = new LinkedHashSet<>();
        Set<Integer> missingDefinition = new LinkedHashSet<>();
        for (ObjectPlacement row : rows) {
            // Null tables make every row a missing definition. Unlike
            // ObjectEditorBackend.spriteFor, there is no fallback that treats the definition id as
            // a target id.
            Optional<FieldDataTables.ObjectInfo> definition = tables == null
                    ? Optional.empty()
                    : tables.objectInfo(row.targetDefinitionId());
            if (definition.isEmpty()) {
                missingDefinition.add(row.targetDefinitionId());
                continue;
            }
            int targetId = definition.get().targetId();
            int variant = definition.get().variant();
            Optional<Path> tobj = SpriteArchive.fieldTargetArchive(byTarget, targetId, variant);
            boolean usedFallback = false;
            // Only the target object archive for the same variant is tried as a fallback; no
            // variant-0 retry happens here.
            if (tobj.isEmpty()) {
                tobj = SpriteArchive.targetObjectArchive(byTarget, targetId, variant);
                // usedFallback is true only when the fallback found an archive, and it is counted
                // only if the row is actually pasted.
                usedFallback = tobj.isPresent();
            }
            if (tobj.isEmpty()) {
                // Recorded as a name such as t012_03, built by targetName.
                missingArchive.add(targetName("t", targetId, variant));
                continue;
            }
            Optional<Sprite> sprite = TargetDecoder
                    .decodeFrame(tobj.get(), safeFrame, 0);
            if (sprite.isEmpty()) {
                // Decode failures are keyed by archive file name, so several rows sharing one
                // archive appear only once.
                undecoded.add(tobj.get().getFileName().toString());
                continue;
            }
            paste(g2, canvas, sprite.get(), row.x(), row.y());
            // placed also counts sprites that paste skips for lying fully off the canvas.
            placed++;
            if (usedFallback) fallbackUsed++;
        }
        g2.dispose();
        append(log, "  Objects: placed " + placed + "/" + rows.size() + "\n");
        if (fallbackUsed > 0) {
            append(log, "  Objects using targetOBJ fallback: " + fallbackUsed + "\n");
        }
        if (!missingDefinition.isEmpty()) {
            append(log, "  Objects missing TOBJ definitions: "
                    + previewHex(missingDefinition) + "\n");
        }
        if (!missingArchive.isEmpty()) {
            append(log, "  Objects missing target archives: " + preview(missingArchive) + "\n");
        }
        if (!undecoded.isEmpty()) {
            append(log, "  Objects undecoded target archives: " + preview(undecoded) + "\n");
        }
        return placed;
    }

    private static void paste(Graphics2D g2,
                              BufferedImage canvas,
                              Sprite sprite,
                              int x,
                              int y) {
        BufferedImage img = sprite.image();
        // The sprite's top-left corner is (x - anchorX, y - anchorY). The sprite is skipped only
        // when it has no overlap with the canvas, as in NpcRenderer.paste.
        int drawX = x - sprite.anchorX();
        int drawY = y - sprite.anchorY();
        if (drawX >= canvas.getWidth() || drawY >= canvas.getHeight()
                || drawX + img.getWidth() <= 0 || drawY + img.getHeight() <= 0) return;
        g2.drawImage(img, drawX, drawY, null);
    }

    private static String targetName(String prefix, int id, int variant) {
        return String.format("%s%03d_%02d", prefix, id & 0xFFFF, variant & 0xFF);
    }

    /**
     * Joins names with commas, capped at 20, and ends in ", ..." when more remain.
     */
    private static String preview(Set<String> names) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String name : names) {
            if (n++ > 0) out.append(", ");
            if (n > 20) {
                out.append("...");
                break;
            }
            out.append(name);
        }
        return out.toString();
    }

    /**
     * Works like preview, but formats each id as four hex digits of its low 16 bits, so 42 becomes
     * 0x002A.
     */
    private static String previewHex(Set<Integer> ids) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (int id : ids) {
            if (n++ > 0) out.append(", ");
            if (n > 20) { out.append("..."); break; }
            out.append(String.format("0x%04X", id & 0xFFFF));
        }
        return out.toString();
    }

    private static void append(StringBuilder sb, String s) {
        if (sb != null) sb.append(s);
    }
}
