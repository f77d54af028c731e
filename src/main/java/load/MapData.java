/*
 * Loads one field map container, splits it into tagged chunks and keeps them all, so
 * `buildDatWithLayers` can later reassemble the file around new layer data. The constructor pulls
 * tilesets out of TEX chunks, keeps the first TXIF, CTA and PLA chunk, and turns every LYR chunk
 * into a group of layers. The window swaps layers through `replaceLayers`, which recomputes the
 * canvas size and bumps the revision. Those volatile fields let a render thread on another thread
 * see the change.
 */
package load;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import render.BinaryUtil;
import render.Lz;
import render.NarcArchive;
import render.TileDecoder;

/**
 * One field map file: a NARC of tagged chunks (TEX, LYR, CTA, PLA, TXIF). The chunks are kept as
 * read so that a rebuild changes only the layers.
 */
public final class MapData {

    /**
     * `index` counts across all groups, `groupIndex` is the ordinal of the LYR chunk the layer
     * came from, and `groupLayerIndex` is its entry within that chunk.
     */
    public record Layer(int index, int type, String name, byte[] data, int groupIndex, int groupLayerIndex) {
    }

    /**
     * One per bundle inside a TEX chunk; a container with neither a palette nor a graphics block
     * is dropped.
     */
    public record Tileset(int index, List<byte[]> palettes, List<byte[]> graphics) {
    }

    private final String name;
    private final Path rootPath;
    private final RomExtractor.Locations locations;
    private final List<byte[]> chunks;
    private final List<Tileset> tilesets;
    /**
     * Each of these is an empty array, never null, when the map has no such chunk.
     */
    private final byte[] txif;
    private final byte[] cta;
    private final byte[] pla;
    // Written by the window and read by the render thread.
    private volatile List<Layer> layers;
    /**
     * Each `replaceLayers` call raises this, so a reader can compare it with a value seen earlier
     * to tell that the layers changed.
     */
    private volatile long renderRevision;
    private volatile int canvasWidth;
    private volatile int canvasHeight;

    private MapData(final String name, final Path rootPath, final RomExtractor.Locations locations,
                    final List<byte[]> chunks) {
        this.name = name;
        this.rootPath = rootPath;
        this.locations = locations;
        this.chunks = chunks;
        this.tilesets = MapData.readTilesets(chunks);
        this.txif = MapData.chunk(chunks, "TXIF");
        this.cta = MapData.chunk(chunks, "CTA\0");
        this.pla = MapData.chunk(chunks, "PLA\0");
        // Runs last, once the chunks have been read, so the canvas size is set before the object
        // is returned.
        this.setLayers(MapData.readLayers(chunks));
    }

    public static MapData load(final RomExtractor.MapPair pair) throws Exception {
        byte[] file = Lz.decompressMaybe(Files.readAllBytes(pair.datPath()));
        List<byte[]> chunks = NarcArchive.parse(file);
        // An empty chunk list means the bytes did not parse as a container.
        if (chunks.isEmpty()) throw new IllegalArgumentException(pair.name() + ": not a map container");
        return new MapData(pair.name(), pair.romRoot(), RomExtractor.locations(pair.romRoot()), chunks);
    }

    public List<Layer> layers() { return this.layers; }
    public List<Tileset> tilesets() { return this.tilesets; }
    public byte[] txif() { return this.txif; }
    public byte[] cta() { return this.cta; }
    public byte[] pla() { return this.pla; }
    public String name() { return this.name; }
    public int canvasWidth() { return this.canvasWidth; }
    public int canvasHeight() { return this.canvasHeight; }
    public long renderRevision() { return this.renderRevision; }
    public Path rootPath() { return this.rootPath; }
    public Path pokeObjFolder() { return this.locations.pokeObjFolder(); }
    public Path npcFolder() { return this.locations.npcFolder(); }
    public Path targetFolder() { return this.locations.targetFolder(); }
    public Path fieldDataPath() { return this.locations.fieldDataPath(); }

    /** The window's edit: the map now holds these layers and renders afresh. */
    public void replaceLayers(final List<Layer> layers) {
        // The layers are written before the revision, so a reader that sees the new revision also
        // sees the new list and canvas size.
        this.setLayers(List.copyOf(layers));
        this.renderRevision++;
    }

    public String layerSummary() {
        Map<Integer, Integer> counts = new TreeMap<>();
        int groups = 0;
        for (Layer layer : this.layers) {
            counts.merge(layer.type(), 1, Integer::sum);
            // The group count is the highest group index plus one, not the number of distinct
            // groups; with no layers it is 0.
            groups = Math.max(groups, layer.groupIndex() + 1);
        }
        StringBuilder out = new StringBuilder()
                .append(this.layers.size()).append(" layers in ").append(groups).append(" group(s):");
        // The TreeMap prints types in ascending order; types 2, 2 and 5 in group 0 give "3 layers
        // in 1 group(s): 02×2 05×1".
        counts.forEach((type, count) -> out.append(String.format(" %02X×%d", type, count)));
        return out.toString();
    }

    /**
     * The container with each LYR chunk rebuilt from the layers of its group, in the given order;
     * all other chunks are kept byte for byte. The result is not compressed.
     */
    public byte[] buildDatWithLayers(final List<Layer> layers) {
        List<byte[]> out = new ArrayList<>(this.chunks.size());
        // LYR chunks are numbered in order, as `readLayers` does, so group g's layers go back into
        // the g-th LYR chunk. Layers whose group has no chunk are dropped, and a chunk with no
        // layers gets an empty archive.
        int group = 0;
        for (byte[] chunk : this.chunks) {
            if (!BinaryUtil.magic(chunk, 0, "LYR\0")) {
                out.add(chunk);
                continue;
            }
            List<byte[]> members = new ArrayList<>();
            for (Layer layer : layers) {
                if (layer.groupIndex() == group) members.add(layer.data());
            }
            // Whatever sits between the tag and the NARC header is kept.
            int narc = NarcArchive.findMagic(chunk, "NARC", 4, Math.min(132, chunk.length));
            byte[] head = BinaryUtil.slice(chunk, 0, narc < 0 ? 4 : narc);
            byte[] body = NarcArchive.build(members);
            byte[] rebuilt = new byte[head.length + body.length];
            System.arraycopy(head, 0, rebuilt, 0, head.length);
            System.arraycopy(body, 0, rebuilt, head.length, body.length);
            out.add(rebuilt);
            group++;
        }
        return NarcArchive.build(out);
    }

    private void setLayers(final List<Layer> layers) {
        int width = 0;
        int height = 0;
        for (Layer layer : layers) {
            // Where LayerRenderer finds the Normal-view payload of each tile layer type.
            int at = switch (layer.type()) {
                case 5, 13 -> 0;
                case 2 -> 4 + 8;
                case 10 -> 28 + 8;
                default -> -1;
            };
            byte[] data = layer.data();
            // The payload must hold 24 bytes from `at`; types mapped to -1, including the -1 of
            // too-short data, are skipped.
            if (at < 0 || data == null || at + 24 > data.length) continue;
            int cellSize = BinaryUtil.u32(data, at + 4);
            // Width is the signed value at at+12 plus the u16 at at+20 times the u32 at at+4, e.g.
            // -16 + 40×8 = 304; the canvas takes the largest over all layers.
            width = Math.max(width, BinaryUtil.s16(data, at + 12) + BinaryUtil.u16(data, at + 20) * cellSize);
            height = Math.max(height, BinaryUtil.s16(data, at + 14) + BinaryUtil.u16(data, at + 22) * cellSize);
        }
        this.canvasWidth = width;
        this.canvasHeight = height;
        // Assigned after the canvas size, so a reader that sees the new list also sees its
        // dimensions.
        this.layers = layers;
    }

    private static List<Layer> readLayers(final List<byte[]> chunks) {
        List<Layer> layers = new ArrayList<>();
        int group = 0;
        for (byte[] chunk : chunks) {
            if (!BinaryUtil.magic(chunk, 0, "LYR\0")) continue;
            List<NarcArchive.Entry> entries = NarcArchive.parseEntries(chunk);
            for (int i = 0; i < entries.size(); i++) {
                byte[] data = entries.get(i).data();
                // Data shorter than 4 bytes gets type -1, which `setLayers` ignores.
                int type = data.length >= 4 ? BinaryUtil.u32(data, 0) : -1;
                layers.add(new Layer(layers.size(), type, entries.get(i).name(), data, group, i));
            }
            group++;
        }
        return List.copyOf(layers);
    }

    private static List<Tileset> readTilesets(final List<byte[]> chunks) {
        List<Tileset> tilesets = new ArrayList<>();
        for (byte[] chunk : chunks) {
            if (!BinaryUtil.magic(chunk, 0, "TEX\0")) continue;
            for (byte[] bundle : NarcArchive.parse(chunk)) {
                List<byte[]> palettes = new ArrayList<>();
                List<byte[]> graphics = new ArrayList<>();
                for (byte[] container : NarcArchive.parse(bundle)) {
                    // The palette test runs first, so a container holding both blocks counts only
                    // as a palette.
                    if (TileDecoder.findBlock(container, "TTLP", "PLTT") >= 0) {
                        palettes.add(container);
                    } else if (TileDecoder.findBlock(container, "RAHC", "CHAR") >= 0) {
                        graphics.add(container);
                    }
                }
                // Tileset indices run on across every TEX chunk, not per chunk.
                tilesets.add(new Tileset(tilesets.size(), List.copyOf(palettes), List.copyOf(graphics)));
            }
        }
        return List.copyOf(tilesets);
    }

    private static byte[] chunk(final List<byte[]> chunks, final String tag) {
        for (byte[] chunk : chunks) {
            // The first chunk with the tag wins; later duplicates are ignored.
            if (BinaryUtil.magic(chunk, 0, tag)) return chunk;
        }
        return new byte[0];
    }
}
