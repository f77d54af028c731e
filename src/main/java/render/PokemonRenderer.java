package render;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Parses, writes and draws the Pokémon placement layer. */
public final class PokemonRenderer {
    private PokemonRenderer() {}

    /** Layer type id of Pokémon placement data. */
    private static final int LAYER_TYPE = 9;

    /**
     * Each placement record is 11 bytes, the NPC record with its id and script halves joined into
     * one value: s16 x, s16 y, u8 behavior, u8 active, u32 species id, u8 flags.
     */
    private static final int RECORD_SIZE = 11;

    /** A number with an optional 0x prefix, not glued to letters ("m001" is no number). */
    private static final Pattern NUMBER = Pattern.compile("\\b(?:0[xX]([0-9A-Fa-f]+)|(\\d+))\\b");

    /**
     * Archive stems in the Pokémon folder: a letter prefix, an optional separator and the sprite
     * number, as "poke_012" or "p12", the same split SpriteDecoder makes of resource stems.
     */
    private static final Pattern ARCHIVE_STEM = Pattern.compile("(?i)^[a-z]*[_\\- ]?(\\d+)$");

    /**
     * The species id keeps all 32 stored bits; PokemonRandomizer looks up only its low 16. The
     * byte fields are masked so records built by hand survive buildLayer and parse unchanged.
     */
    public record PokemonEntity(int x, int y, int behavior, int active, int speciesId, int flags) {
        public PokemonEntity {
            behavior = behavior & 0xFF;
            active = active & 0xFF;
            flags = flags & 0xFF;
        }
    }

    /**
     * Returns an empty list for null input, input under the 8-byte header, or a layer type other
     * than 9.
     */
    public static List<PokemonEntity> parse(byte[] layer) {
        if (layer == null || layer.length < 8) return List.of();
        if (BinaryUtil.u32(layer, 0) != LAYER_TYPE) return List.of();
        // The stored count is clamped to the records the buffer holds.
        int fileCount = Math.max(0, BinaryUtil.u32(layer, 4));
        int available = Math.max(0, (layer.length - 8) / RECORD_SIZE);
        int count = Math.min(fileCount, available);
        ArrayList<PokemonEntity> out = new ArrayList<>(count);
        int o = 8;
        for (int i = 0; i < count; i++) {
            out.add(new PokemonEntity(
                    BinaryUtil.s16(layer, o),
                    BinaryUtil.s16(layer, o + 2),
                    BinaryUtil.u8(layer, o + 4),
                    BinaryUtil.u8(layer, o + 5),
                    BinaryUtil.u32(layer, o + 6),
                    BinaryUtil.u8(layer, o + 10)));
            o += RECORD_SIZE;
        }
        // The returned list is immutable.
        return List.copyOf(out);
    }

    /** The inverse of parse: type 9, the count, then one record per entity. */
    public static byte[] buildLayer(List<PokemonEntity> entities) {
        List<PokemonEntity> source = entities == null ? List.of() : entities;
        ByteBuffer bb = ByteBuffer.allocate(8 + source.size() * RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(LAYER_TYPE);
        bb.putInt(source.size());
        for (PokemonEntity entity : source) {
            bb.putShort((short) entity.x());
            bb.putShort((short) entity.y());
            bb.put((byte) entity.behavior());
            bb.put((byte) entity.active());
            bb.putInt(entity.speciesId());
            bb.put((byte) entity.flags());
        }
        return bb.array();
    }

    /**
     * Draws every placement's sprite and returns how many were drawn; unresolved ids are counted
     * only in the log.
     */
    public static int render(byte[] layer,
                             Path pokeObjFolder,
                             Path pokeIdTxt,
                             BufferedImage canvas,
                             StringBuilder log) {
        List<PokemonEntity> rows = parse(layer);
        if (rows.isEmpty()) {
            NpcRenderer.append(log, "  Pokemon: 0 placements\n");
            return 0;
        }
        if (canvas == null) return 0;

        Map<Integer, Integer> table = pokeIdTxt == null ? Map.of() : parsePokeIdTxt(pokeIdTxt);
        // The folder is listed once for the whole layer, not once per placement.
        Map<Integer, Path> archives = indexFolder(pokeObjFolder);
        Graphics2D g2 = canvas.createGraphics();
        int drawn = 0;
        Set<Integer> unresolved = new LinkedHashSet<>();
        for (PokemonEntity row : rows) {
            // Only the low 16 bits name the species, as in PokemonRandomizer.
            int id = row.speciesId() & 0xFFFF;
            Optional<Sprite> sprite = spriteForId(id, archives, table);
            if (sprite.isEmpty()) {
                unresolved.add(id);
                continue;
            }
            NpcRenderer.paste(g2, canvas, sprite.get(), row.x(), row.y());
            drawn++;
        }
        g2.dispose();

        NpcRenderer.append(log, "  Pokemon: " + drawn + "/" + rows.size() + " drawn\n");
        if (!unresolved.isEmpty()) {
            NpcRenderer.append(log, "  Pokemon sprites unresolved: " + NpcRenderer.previewIds(unresolved, "0x") + "\n");
        }
        return drawn;
    }

    /**
     * Reads the first two numbers of each line as an id and its sprite number; a later line for
     * the same id wins. A missing or unreadable file gives an empty map.
     */
    public static Map<Integer, Integer> parsePokeIdTxt(Path path) {
        Map<Integer, Integer> out = new LinkedHashMap<>();
        if (path == null || !Files.isRegularFile(path)) return out;
        List<String> lines;
        try {
            lines = Files.readAllLines(path);
        } catch (IOException e) {
            return out;
        }
        for (String line : lines) {
            Matcher m = NUMBER.matcher(line);
            try {
                if (!m.find()) continue;
                int id = number(m);
                if (!m.find()) continue;
                out.put(id, number(m));
            } catch (NumberFormatException ignored) {
                // A number too large for an int makes the line one without a pair.
            }
        }
        return out;
    }

    /**
     * Decodes the archive of the id's sprite number (the table's value, else the id itself) from
     * pokeRoot; empty when the folder, the archive or its image is missing.
     */
    public static Optional<Sprite> spriteForId(int id, Path pokeRoot, Map<Integer, Integer> table) {
        return spriteForId(id, indexFolder(pokeRoot), table);
    }

    private static Optional<Sprite> spriteForId(int id, Map<Integer, Path> archives, Map<Integer, Integer> table) {
        int number = table == null ? id : table.getOrDefault(id, id);
        Path archive = archives.get(number);
        return archive == null ? Optional.empty() : SpriteDecoder.decodeStill(archive);
    }

    /**
     * The folder's archives by sprite number; sorted, so of two names for one number the same file
     * is always taken. A missing or unreadable folder has none.
     */
    private static Map<Integer, Path> indexFolder(Path pokeRoot) {
        Map<Integer, Path> out = new HashMap<>();
        if (pokeRoot == null || !Files.isDirectory(pokeRoot)) return out;
        try (Stream<Path> files = Files.list(pokeRoot)) {
            files.filter(Files::isRegularFile).sorted().forEach(p -> {
                int number = archiveNumber(p);
                if (number >= 0) out.putIfAbsent(number, p);
            });
        } catch (IOException e) {
            out.clear();
        }
        return out;
    }

    /** The number of an archive name such as "poke_012.narc", or -1 for any other name. */
    private static int archiveNumber(Path file) {
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        Matcher m = ARCHIVE_STEM.matcher(dot < 0 ? name : name.substring(0, dot));
        if (!m.matches()) return -1;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static int number(Matcher m) {
        return m.group(1) != null ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
    }
}
