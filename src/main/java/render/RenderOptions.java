/*
 * Immutable render settings: toggles for Pokémon, NPC and object overlays, input and output paths,
 * per-layer visibility for layer 02, and the palette-animation tick. The shorter constructors and
 * defaults supply an empty visibility map and, where not given, tick 0.
 */
package render;

import java.nio.file.Path;
import java.util.Map;

public record RenderOptions(
        boolean showPokemon,
        boolean showNpc,
        boolean showObjects,
        Path pokeObjFolder,
        Path pokeIdTxt,
        Path npcFolder,
        Path targetFolder,
        Path fieldDataPath,
        Map<Integer, Boolean> layer02Visibility,
        int animationTick) {
    public RenderOptions {
        // A null map becomes empty and the copy is immutable; negative ticks are clamped to 0.
        layer02Visibility = layer02Visibility == null ? Map.of() : Map.copyOf(layer02Visibility);
        animationTick = Math.max(0, animationTick);
    }

    public RenderOptions(
            boolean showPokemon,
            boolean showNpc,
            boolean showObjects,
            Path pokeObjFolder,
            Path pokeIdTxt,
            Path npcFolder,
            Path targetFolder,
            Path fieldDataPath) {
        this(showPokemon, showNpc, showObjects, pokeObjFolder, pokeIdTxt, npcFolder, targetFolder, fieldDataPath, Map.of(), 0);
    }

    public RenderOptions(
            boolean showPokemon,
            boolean showNpc,
            boolean showObjects,
            Path pokeObjFolder,
            Path pokeIdTxt,
            Path npcFolder,
            Path targetFolder,
            Path fieldDataPath,
            int animationTick) {
        this(showPokemon, showNpc, showObjects, pokeObjFolder, pokeIdTxt, npcFolder, targetFolder, fieldDataPath, Map.of(), animationTick);
    }

    public static RenderOptions defaults(
            Path pokeObjFolder,
            Path pokeIdTxt,
            Path npcFolder,
            Path targetFolder,
            Path fieldDataPath) {
        // All three overlays are switched on.
        return new RenderOptions(true, true, true, pokeObjFolder, pokeIdTxt, npcFolder, targetFolder, fieldDataPath, Map.of(), 0);
    }

    /**
     * Layers missing from the map count as visible; only an explicit false hides one.
     */
    public boolean layer02Visible(int layerId) {
        Boolean visible = layer02Visibility.get(layerId);
        return visible == null || visible.booleanValue();
    }
}
