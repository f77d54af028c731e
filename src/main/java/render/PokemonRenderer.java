package render;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** SKELETON: to be written (issue 4). */
public final class PokemonRenderer {
    private PokemonRenderer() {}

    public record PokemonEntity(int x, int y, int behavior, int active, int speciesId, int flags) {}

    public static List<PokemonEntity> parse(byte[] layer) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte[] buildLayer(List<PokemonEntity> entities) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int render(byte[] layer, Path pokeObjFolder, Path pokeIdTxt, BufferedImage canvas, StringBuilder log) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<Integer, Integer> parsePokeIdTxt(Path path) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Optional<Sprite> spriteForId(int id, Path pokeRoot, Map<Integer, Integer> table) {
        throw new UnsupportedOperationException("TODO");
    }
}
