/*
 * Randomizes the species placed on map layers of an extracted ROM and writes a new ROM. randomize
 * checks its inputs, loads species rules from PokeID.bin into PokemonRules, then walks the maps,
 * rewrites each non-empty type 9 layer with replacement ids, rebuilds the map file and queues it
 * on a RomSaver under its path relative to the extracted folder. A species can be replaced by any
 * species sharing its field move id with an equal or higher move level. Any exception inside
 * randomize ends as a failed Result carrying its message.
 */
package load;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

import render.Lz;
import render.PokemonRenderer;

public final class PokemonRandomizer {

    /**
     * Entries are 0x1C bytes each after a 0x28-byte header, and the signature is compared byte by
     * byte from offset 0x10.
     */
    private static final int POKE_ENTRY_SIZE = 0x1C;
    private static final int POKE_HEADER_SIZE = 0x28;
    private static final byte[] POKE_SIGNATURE = {7, 3, 1, 7, 1, 1, 1, 1, 2, 2, 1, 2, 2, 1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 5};

    private PokemonRandomizer() {
    }

    /**
     * The counts are maps rewritten, placements visited and placements whose species id actually
     * changed; most failures report zeros, but a failed build keeps the counts reached.
     */
    public record Result(boolean success, String message, int mapsRandomized, int placementsRandomized,
                         int placementsChanged) {
    }

    /**
     * Field move id and its gate byte for one species; level holds the gate, which replacements
     * must meet or exceed.
     */
    private record FieldMove(int id, int level) {
    }

    public static Result randomize(final Path originalRom, final Path extractedDir,
                                   final List<RomExtractor.MapPair> maps,
                                   final Path outputRom, final Consumer<String> progress) {
        try {
            if (originalRom == null || !Files.isRegularFile(originalRom)) {
                return new Result(false, "Original ROM could not be opened.", 0, 0, 0);
            }
            if (extractedDir == null || !Files.isDirectory(extractedDir)) {
                return new Result(false, "Extracted ROM folder could not be opened.", 0, 0, 0);
            }
            if (outputRom == null) {
                return new Result(false, "No output ROM was selected.", 0, 0, 0);
            }
            // Compares normalized absolute paths, so the same file given in two relative forms is
            // still refused as output.
            if (originalRom.toAbsolutePath().normalize().equals(outputRom.toAbsolutePath().normalize())) {
                return new Result(false, "The original ROM will not be overwritten.", 0, 0, 0);
            }
            if (maps == null || maps.isEmpty()) {
                return new Result(false, "No maps are loaded.", 0, 0, 0);
            }

            Path pokeIdFile = PokemonRandomizer.findPokeId(extractedDir);
            if (pokeIdFile == null) {
                return new Result(false, "data/param/PokeID.bin was not found in the extracted ROM.", 0, 0, 0);
            }
            PokemonRules rules = PokemonRules.load(pokeIdFile);
            RomExtractor.RomSaver saver = new RomExtractor.RomSaver(originalRom);
            if (!saver.ready()) {
                return new Result(false, "Original ROM could not be opened.", 0, 0, 0);
            }

            Random random = new Random();
            int mapsRandomized = 0;
            int placements = 0;
            int changed = 0;
            // mapIndex counts every entry, skipped ones included, so progress lines match
            // positions in maps.
            int mapIndex = 0;
            for (RomExtractor.MapPair pair : maps) {
                mapIndex++;
                // Skips null entries, entries without a regular .dat file, and the map named
                // m001_013 in any letter case.
                if (pair == null || pair.datPath() == null || !Files.isRegularFile(pair.datPath())
                        || pair.name().equalsIgnoreCase("m001_013")) {
                    continue;
                }
                // Reports on the first map and on every 20th after it, e.g. 1, 20, 40, 60, 80, 100
                // of 100.
                if (progress != null && (mapIndex == 1 || mapIndex % 20 == 0)) {
                    progress.accept("Randomizing Pokémon maps... " + mapIndex + "/" + maps.size());
                }

                MapData map = MapData.load(pair);
                // Every layer goes into newLayers in its original order, untouched ones as the
                // same objects, so the rebuilt map keeps its full layer list.
                List<MapData.Layer> newLayers = new ArrayList<>(map.layers().size());
                boolean mapTouched = false;
                int mapPlacements = 0;
                int mapChanged = 0;

                for (MapData.Layer layer : map.layers()) {
                    // Layer type 9 holds the map's Pokémon placements.
                    if (layer.type() != 9) {
                        newLayers.add(layer);
                        continue;
                    }
                    List<PokemonRenderer.PokemonEntity> entities = PokemonRenderer.parse(layer.data());
                    // An empty placement layer is kept as is and does not mark the map as touched.
                    if (entities.isEmpty()) {
                        newLayers.add(layer);
                        continue;
                    }
                    mapTouched = true;
                    List<PokemonRenderer.PokemonEntity> updated = new ArrayList<>(entities.size());
                    for (PokemonRenderer.PokemonEntity entity : entities) {
                        // Every placement gets a fresh draw that may return the same id, so
                        // mapPlacements counts all of them while mapChanged counts only differing
                        // ids.
                        int newId = rules.randomReplacement(entity.speciesId(), random);
                        if (newId != entity.speciesId()) {
                            mapChanged++;
                        }
                        mapPlacements++;
                        // Only the species id is replaced; position, behavior, active state and
                        // flags carry over.
                        updated.add(new PokemonRenderer.PokemonEntity(entity.x(), entity.y(), entity.behavior(),
                                entity.active(), newId, entity.flags()));
                    }
                    byte[] newData = PokemonRenderer.buildLayer(updated);
                    newLayers.add(new MapData.Layer(layer.index(), layer.type(), layer.name(), newData,
                            layer.groupIndex(), layer.groupLayerIndex()));
                }

                // Maps with no non-empty placement layer are neither queued nor counted.
                if (!mapTouched) {
                    continue;
                }
                byte[] newDat = map.buildDatWithLayers(newLayers);
                // A .lz suffix on the source file name, in any case, sends the rebuilt data
                // through Lz.compressLz10 before queueing.
                if (pair.datPath().getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".lz")) {
                    newDat = Lz.compressLz10(newDat);
                }
                saver.queueFile(PokemonRandomizer.romPath(extractedDir, pair.datPath()), newDat);
                mapsRandomized++;
                placements += mapPlacements;
                changed += mapChanged;
            }

            // When no map had placements, build is never called and no output file is written.
            if (mapsRandomized == 0) {
                return new Result(false, "No map Pokémon layers were found to randomize.", 0, 0, 0);
            }
            if (progress != null) {
                progress.accept("Building randomized ROM...");
            }
            RomExtractor.BuildResult build = saver.build(outputRom);
            if (!build.success()) {
                return new Result(false, build.message(), mapsRandomized, placements, changed);
            }
            return new Result(true, "Randomized " + placements + " Pokémon placements across "
                    + mapsRandomized + " maps and saved " + outputRom.getFileName() + ".", mapsRandomized, placements, changed);
        } catch (Exception e) {
            // A missing or blank message falls back to the exception's simple class name, so the
            // Result message is never empty.
            String message = e.getMessage();
            if (message == null || message.isBlank()) {
                message = e.getClass().getSimpleName();
            }
            return new Result(false, message, 0, 0, 0);
        }
    }

    /**
     * Turns a map file into a forward-slash path relative to the extracted root, e.g. root /x/rom
     * and /x/rom/data/m.dat give data/m.dat. Files outside the root, or paths that fail to
     * resolve, fall back to the bare file name.
     */
    public static String romPath(final Path romRoot, final Path datFile) {
        try {
            Path rootAbs = romRoot.toAbsolutePath().normalize();
            Path fileAbs = datFile.toAbsolutePath().normalize();
            if (fileAbs.startsWith(rootAbs)) {
                return rootAbs.relativize(fileAbs).toString().replace('\\', '/');
            }
        } catch (Exception ignored) {
        }
        return datFile.getFileName().toString();
    }

    /**
     * Tries three fixed spellings first, then walks up to 8 directory levels and takes the first
     * file named PokeID.bin in any letter case, so walk order decides between several matches.
     * Returns null when nothing matches or the walk fails.
     */
    private static Path findPokeId(final Path root) {
        Path[] direct = new Path[]{
                root.resolve("data/param/PokeID.bin"),
                root.resolve("Data/Param/PokeID.bin"),
                root.resolve("data/Param/PokeID.bin")
        };
        for (Path candidate : direct) {
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        try (var stream = Files.walk(root, 8)) {
            return stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase("PokeID.bin"))
                    .findFirst()
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static final class PokemonRules {
        /**
         * realToName maps every entry index to its name id; nameToReal keeps only the first index
         * per name id, in file order, and that order sets the order of candidate lists.
         */
        private final Map<Integer, Integer> realToName = new HashMap<>();
        private final Map<Integer, Integer> nameToReal = new LinkedHashMap<>();
        private final Map<Integer, FieldMove> moves = new HashMap<>();
        /**
         * Replacement lists per original id, built on first use; the rules do not change after
         * load, so cached lists stay valid.
         */
        private final Map<Integer, List<Integer>> candidateCache = new HashMap<>();

        static PokemonRules load(final Path pokeIdPath) throws Exception {
            byte[] file = Files.readAllBytes(pokeIdPath);
            if (file.length < POKE_HEADER_SIZE) {
                throw new IllegalArgumentException("PokeID.bin is too small.");
            }
            // Header fields are little-endian: the signature length at 0x04 and the entry table
            // size in bytes at 0x08.
            int signSize = u32(file, 0x04);
            int entryTableSize = u32(file, 0x08);
            if (signSize != POKE_SIGNATURE.length) {
                throw new IllegalArgumentException("PokeID.bin has an unexpected header.");
            }
            for (int i = 0; i < POKE_SIGNATURE.length; i++) {
                if (file[0x10 + i] != POKE_SIGNATURE[i]) {
                    throw new IllegalArgumentException("PokeID.bin signature does not match Shadows of Almia.");
                }
            }
            int entryBytes = Math.max(0, file.length - POKE_HEADER_SIZE);
            // The count is bounded by both the header's table size and the bytes present: a table
            // size of 10 entries in a file holding 5 after the header gives 5. A size read as
            // negative gives no entries.
            int count = Math.min(entryTableSize / POKE_ENTRY_SIZE, entryBytes / POKE_ENTRY_SIZE);
            PokemonRules rules = new PokemonRules();
            for (int realId = 0; realId < count; realId++) {
                int entry = POKE_HEADER_SIZE + realId * POKE_ENTRY_SIZE;
                // The name id is the first 2 bytes; bytes 5 and 6 are the field move id and its
                // gate, each read unsigned.
                int nameId = u16(file, entry);
                int fieldMoveId = file[entry + 0x05] & 0xff;
                int fieldMoveGate = file[entry + 0x06] & 0xff;
                rules.realToName.put(realId, nameId);
                // The first file entry with a given name id wins.
                if (!rules.moves.containsKey(nameId)) {
                    rules.moves.put(nameId, new FieldMove(fieldMoveId, fieldMoveGate));
                    rules.nameToReal.put(nameId, realId);
                }
            }
            return rules;
        }

        int randomReplacement(final int original, final Random random) {
            // An original with no name entry or no field move gets an empty list and is returned
            // unchanged.
            List<Integer> candidates = this.candidateCache.computeIfAbsent(original, this::candidatesFor);
            if (candidates.isEmpty()) {
                return original;
            }
            // The original's own first index for its name id is among the candidates, so a draw
            // can return the same id.
            return candidates.get(random.nextInt(candidates.size()));
        }

        private List<Integer> candidatesFor(final int original) {
            // Only the low 16 bits are looked up, so 0x10005 is treated like 5.
            Integer name = this.realToName.get(original & 0xffff);
            if (name == null) {
                return List.of();
            }
            FieldMove move = this.moves.get(name);
            if (move == null) {
                return List.of();
            }
            ArrayList<Integer> result = new ArrayList<>();
            for (var entry : this.nameToReal.entrySet()) {
                FieldMove other = this.moves.get(entry.getKey());
                // Keeps species with the same field move id and a gate at least as high: an
                // original gate of 2 admits gates 2 and 3 but not 1.
                if (other != null && other.id() == move.id() && other.level() >= move.level()) {
                    result.add(entry.getValue());
                }
            }
            return List.copyOf(result);
        }
    }

    private static int u16(final byte[] data, final int offset) {
        // Little-endian read; bytes 0x34 then 0x12 give 0x1234.
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static int u32(final byte[] data, final int offset) {
        // Little-endian read; a top byte of 0x80 or more makes the result negative.
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }
}
