package render;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves tile IDs to tilesets, either directly or through the TXIF
 * shadow table, and resolves classic overflow banks.
 */
public final class TilesetResolver {

    /** Resolved tileset + the id it was found under. */
    public record Resolved(TileSet tileSet, int id) {}

    /** Overflow bank resolution: tileset + its id + actual tile slot. */
    public record Overflow(TileSet tileSet, int id, int adjustedTileId) {}

    private final Map<Integer, TileSet> bank;
    private final TxifManager txif;
    private final boolean shadowRemap;

    /** Memoises {@link #resolve} by tilemapId. */
    private final Map<Integer, Resolved> memo = new HashMap<>();

    public TilesetResolver(Map<Integer, TileSet> bank, TxifManager txif) {
        this(bank, txif, false);
    }

    public TilesetResolver(Map<Integer, TileSet> bank, TxifManager txif,
                           boolean shadowRemap) {
        this.bank = bank != null ? bank : Map.of();
        this.txif = txif != null ? txif : new TxifManager(new byte[0]);
        this.shadowRemap = shadowRemap;
    }

    public Resolved resolve(int tilemapId) {
        // Keys are masked to 16 bits, so ids differing only above bit 15 share one memo entry; the
        // memo is an unsynchronised HashMap.
        return memo.computeIfAbsent(tilemapId & 0xffff, this::resolveUncached);
    }

    /**
     * Resolve a classic remainder-bank tile. The tile slot is
     * floorMod(slot, tilesPerBank). With shadow remapping, a slot of at
     * least tilesPerBank advances the tileset by slot / tilesPerBank;
     * otherwise the base tileset normalizes the slot itself.
     */
    public Overflow resolveOverflowBank(int baseBankId, int slot,
                                        int tilesPerBank) {
        // Clamping to 1 keeps floorMod and the division below from throwing when tilesPerBank is
        // zero or negative.
        int perBank = Math.max(1, tilesPerBank);
        int tileIdx = Math.floorMod(slot, perBank);
        int baseId = baseBankId & 0xffff;
        if (shadowRemap) {
            if (slot >= perBank) {
                // The advanced id is the base plus the whole number of banks the slot spans, e.g.
                // base 10, slot 70, 32 per bank gives id 12 and tile 6; it goes through resolve so
                // the shadow fallback and memo apply.
                int advancedId = baseId + slot / perBank;
                Resolved advanced = resolve(advancedId);
                if (advanced.tileSet() != null)
                    return new Overflow(advanced.tileSet(), advanced.id(), tileIdx);
            }
            // A slot inside the first bank, or an advanced id with no tileset, wraps within the
            // base bank's tileset.
            return new Overflow(bank.get(baseId), baseId, tileIdx);
        }

        TileSet ts = bank.get(baseId);
        // Without a tileset the plain remainder is kept; with one, the tileset's own normalisation
        // of the raw slot wins.
        int actual = ts == null ? tileIdx : ts.normalizeTileId(slot);
        return new Overflow(ts, baseId, actual);
    }

    /** Tileset-only variant of {@link #resolveOverflowBank}. */
    public Resolved resolveOverflow(int baseBankId, int slot, int tilesPerBank) {
        Overflow o = resolveOverflowBank(baseBankId, slot, tilesPerBank);
        return new Resolved(o.tileSet(), o.id());
    }

    private Resolved resolveUncached(int tilemapId) {
        TileSet ts = bank.get(tilemapId);
        if (ts != null) return new Resolved(ts, tilemapId);
        if (shadowRemap) {
            int shadowBase = txif.shadowPrimaryTilesetId();
            // A shadow id is taken relative to the shadow base, e.g. base 100 and tilemapId 105
            // look up bank id 5; ids below the base never use the shadow path.
            if (shadowBase != -1 && tilemapId >= shadowBase) {
                int shadowId = tilemapId - shadowBase;
                TileSet shadowTs = bank.get(shadowId);
                if (shadowTs != null)
                    return new Resolved(shadowTs, shadowId);
            }
            return new Resolved(null, tilemapId);
        }
        return new Resolved(null, tilemapId);
    }
}
