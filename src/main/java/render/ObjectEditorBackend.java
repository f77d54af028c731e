/*
 * Supplies the object-editing operations for type-4 object layers. These are serializing
 * placements back to bytes, building the list of objects a user can add, and resolving a
 * placement's sprite and title. available and spriteFor both turn a definition id into a target id
 * and variant through FieldDataTables, then find an archive with resolveArchive. When no
 * definitions exist, the target id stands in for the definition id, so rows from the
 * definition-less list still find their sprite in spriteFor.
 */
package render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Editing helpers for the map editor's Objects tool.
 *
 * <p>Object choices come from the TOBJ definitions in the field data tables, which map
 * a definition id to a target id and variant. When new definitions can be added,
 * target archives not covered by an existing definition are offered as well.
 */
public final class ObjectEditorBackend {
    private ObjectEditorBackend() {}

    /** One selectable row in the Add Object list. */
    public record ObjectChoice(
            // -1 for rows that create a new definition.
            int definitionId,
            int targetId,
            int variant,
            Path archive,
            boolean createsDefinition) {

        /**
         * Rows for existing definitions; createsDefinition stays false.
         */
        public ObjectChoice(int definitionId, int targetId, int variant, Path archive) {
            this(definitionId, targetId, variant, archive, false);
        }

        public boolean hasArchive() { return archive != null; }

        @Override
        public String toString() {
            // Rows display as "0x0005   Object t012_03", or as "NEW TOBJ   Object t012_03" for
            // new-definition rows, with a suffix added when no archive was found.
            String suffix = archive == null ? "   (sprite missing)" : "";
            if (createsDefinition) {
                return String.format("NEW TOBJ   Object t%03d_%02d%s",
                        targetId & 0xFFFF, variant & 0xFF, suffix);
            }
            return String.format("0x%04X   Object t%03d_%02d%s",
                    definitionId & 0xFFFF, targetId & 0xFFFF, variant & 0xFF,
                    suffix);
        }
    }

    /** Serializes placements as a type-4 layer: header, then six 16-bit fields per record. */
    public static byte[] buildLayer(List<ObjectRenderer.ObjectPlacement> objects) {
        // Writes the u32 layer type and row count little-endian, then 12 bytes per row: two rows
        // give 8 + 24 = 32 bytes. A null list yields only the 8-byte header with count 0. Each
        // field is cut to its low 16 bits by the short cast, and ObjectRenderer.parse reads x and
        // y back as signed and the rest as unsigned.
        List<ObjectRenderer.ObjectPlacement> rows = objects == null ? List.of() : objects;
        ByteBuffer out = ByteBuffer.allocate(8 + rows.size() * 12).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(ObjectRenderer.LAYER_TYPE);
        out.putInt(rows.size());
        for (ObjectRenderer.ObjectPlacement row : rows) {
            out.putShort((short) row.x());
            out.putShort((short) row.y());
            out.putShort((short) row.initialState());
            out.putShort((short) row.targetDefinitionId());
            out.putShort((short) row.normalScriptOverride());
            out.putShort((short) row.touchScriptId());
        }
        return out.array();
    }

    public static Map<Integer, List<Path>> indexArchives(Path targetRoot) {
        return SpriteArchive.indexTargetFolder(targetRoot);
    }

    /**
     * Lists every TOBJ definition, then, if the tables allow new definitions, each target
     * archive whose target id and variant no definition uses yet. Without definitions,
     * each archived target id is offered directly with variant 0.
     */
    public static List<ObjectChoice> available(Map<Integer, List<Path>> archivesByTarget,
                                               FieldDataTables tables) {
        Map<Integer, List<Path>> archives = archivesByTarget == null ? Map.of() : archivesByTarget;
        ArrayList<ObjectChoice> out = new ArrayList<>();
        Set<Long> liveIds = new LinkedHashSet<>();
        int definitions = tables == null ? 0 : tables.objectCount();
        if (definitions > 0) {
            // With more than one definition, id 0 is left out of the list; a table holding a
            // single definition lists id 0.
            int first = definitions > 1 ? 1 : 0;
            for (int id = first; id < definitions; id++) {
                Optional<FieldDataTables.ObjectInfo> info = tables.objectInfo(id);
                if (info.isEmpty()) continue;
                int target = info.get().targetId();
                int variant = info.get().variant();
                // Recording each definition's target and variant key stops archives already
                // reachable through a definition from being offered again as new rows.
                liveIds.add(objectKey(target, variant));
                Path asset = resolveArchive(archives, target, variant).orElse(null);
                out.add(new ObjectChoice(id, target, variant, asset));
            }
            if (tables.canAddObjectDefinition()) {
                ArrayList<ObjectChoice> direct = new ArrayList<>();
                for (var entry : archives.entrySet()) {
                    List<Path> folder = entry.getValue();
                    if (folder == null) continue;
                    for (Path asset : folder) {
                        // The target id comes from the archive itself when it can be read, and
                        // from the map key otherwise. A negative variant reads as 0.
                        int target = SpriteArchive.targetId(asset);
                        if (target < 0) target = entry.getKey();
                        int variant = Math.max(0, SpriteArchive.targetVariant(asset));
                        // Set.add returns false for keys already seen, so each target and variant
                        // pair is offered once, from the first archive met.
                        if (liveIds.add(objectKey(target, variant))) {
                            direct.add(new ObjectChoice(-1, target, variant, asset, true));
                        }
                    }
                }
                // New-definition rows follow all existing definitions, ordered by target and then
                // by variant.
                direct.sort(Comparator.comparingInt(ObjectChoice::targetId)
                        .thenComparingInt(ObjectChoice::variant));
                out.addAll(direct);
            }
        } else {
            // No definitions: the target id doubles as the definition id.
            archives.keySet().stream().sorted().forEach(targetId -> {
                // If no archive resolves for variant 0, the first path listed for the target is
                // used. A null or empty list leaves the row without an archive.
                Path asset = resolveArchive(archives, targetId, 0).orElseGet(() -> {
                    List<Path> fallback = archives.get(targetId);
                    return fallback == null || fallback.isEmpty() ? null : fallback.get(0);
                });
                out.add(new ObjectChoice(targetId, targetId, 0, asset));
            });
        }
        return List.copyOf(out);
    }

    public static Optional<Sprite> spriteFor(ObjectRenderer.ObjectPlacement object,
                                             Map<Integer, List<Path>> archivesByTarget,
                                             FieldDataTables tables,
                                             int animationFrame) {
        if (object == null) return Optional.empty();
        // Without tables or a matching definition, the placement's definition id is used as the
        // target id with variant 0. This matches the definition-less rows from available.
        Optional<FieldDataTables.ObjectInfo> info = tables == null
                ? Optional.empty() : tables.objectInfo(object.targetDefinitionId());
        int target = info.map(FieldDataTables.ObjectInfo::targetId)
                .orElse(object.targetDefinitionId());
        int variant = info.map(FieldDataTables.ObjectInfo::variant).orElse(0);
        Map<Integer, List<Path>> archives = archivesByTarget == null ? Map.of() : archivesByTarget;
        Optional<Path> asset = resolveArchive(archives, target, variant);
        if (asset.isEmpty()) return Optional.empty();
        // Negative animation frames are clamped to 0.
        return TargetDecoder.decodeFrame(asset.get(), Math.max(0, animationFrame), 0);
    }

    public static String title(ObjectRenderer.ObjectPlacement object, FieldDataTables tables) {
        if (object == null) return "Object";
        // Definition 5 naming target 12, variant 3 yields "Object 0x0005", a middle dot, then
        // "t012_03". Unknown definitions or missing tables give only the hex id.
        int definition = object.targetDefinitionId() & 0xFFFF;
        if (tables == null) return String.format("Object 0x%04X", definition);
        return tables.objectInfo(definition)
                .map(info -> String.format("Object 0x%04X  \u00b7  t%03d_%02d",
                        definition, info.targetId() & 0xFFFF, info.variant() & 0xFF))
                .orElseGet(() -> String.format("Object 0x%04X", definition));
    }

    /** Tries the field target archive, then the target object archive, then both with variant 0. */
    private static Optional<Path> resolveArchive(Map<Integer, List<Path>> archives,
                                                 int target, int variant) {
        Optional<Path> exact = SpriteArchive.fieldTargetArchive(archives, target, variant);
        if (exact.isEmpty()) exact = SpriteArchive.targetObjectArchive(archives, target, variant);
        // The variant-0 round is skipped when variant is already 0, since it would only repeat the
        // first two lookups.
        if (exact.isEmpty() && variant != 0) {
            exact = SpriteArchive.fieldTargetArchive(archives, target, 0);
            if (exact.isEmpty()) exact = SpriteArchive.targetObjectArchive(archives, target, 0);
        }
        return exact;
    }

    private static long objectKey(int target, int variant) {
        // Packs the low 16 bits of target above the low 8 bits of variant, so distinct pairs in
        // those ranges never collide: target 12, variant 3 gives (12 << 8) | 3 = 3075.
        return ((target & 0xFFFFL) << 8) | (variant & 0xFFL);
    }
}
