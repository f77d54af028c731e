/*
 * Checks PokemonRenderer's layer round trip between buildLayer and parse, its drawing of
 * placements with sprites that the id table resolves from a pokeobj folder, and its parsing of
 * that table's text format.
 */
package render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fixture.TestRom;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PokemonRendererTest {

    @TempDir
    Path dir;

    @Test
    void buildLayerAndParseRoundTrip() {
        // Mixes negative and large coordinates and an id above 16 bits, so parse must return the
        // exact records that were built.
        List<PokemonRenderer.PokemonEntity> list = List.of(
                new PokemonRenderer.PokemonEntity(-5, 300, 2, 1, 0x12345, 0x80),
                new PokemonRenderer.PokemonEntity(40, -1, 0, 0, 7, 0));
        byte[] layer = PokemonRenderer.buildLayer(list);
        assertEquals(list, PokemonRenderer.parse(layer));

        // A count beyond the records present is clamped; another layer type gives nothing.
        BinaryUtil.putU32(layer, 4, 9);
        // A count of 9 with only two records present still yields those two.
        assertEquals(list, PokemonRenderer.parse(layer));
        // Changing the layer type word at offset 0 to 8 makes parse return an empty list.
        BinaryUtil.putU32(layer, 0, 8);
        assertEquals(List.of(), PokemonRenderer.parse(layer));
    }

    @Test
    void renderDrawsResolvedPlacementsAndLogsUnknownIds() throws Exception {
        Path pokeObj = Files.createDirectory(dir.resolve("pokeobj"));
        // Only sprite 7 has an archive, named the way TestRom names it.
        Files.write(pokeObj.resolve(TestRom.pokemonArchiveName(7)), TestRom.pokemonArchive());
        Path table = Files.writeString(dir.resolve("POKE ID.txt"), "0x0002 = 7\n");
        // Id 2 reaches sprite 7 through the table (its high bits ignored), id 7 names sprite 7
        // itself, and id 0x99 has no archive.
        byte[] layer = PokemonRenderer.buildLayer(List.of(
                new PokemonRenderer.PokemonEntity(10, 20, 0, 1, 0x10002, 0),
                new PokemonRenderer.PokemonEntity(30, 20, 0, 1, 7, 0),
                new PokemonRenderer.PokemonEntity(50, 20, 0, 1, 0x99, 0)));
        BufferedImage canvas = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        StringBuilder log = new StringBuilder();

        // Returns how many placements were drawn: two of the three.
        assertEquals(2, PokemonRenderer.render(layer, pokeObj, table, canvas, log));
        // The 8x8 sprite's anchor is its bottom centre, so it covers x 6..13, y 12..19.
        assertEquals(0xFF000000 | TestRom.SPRITE_RGB, canvas.getRGB(6, 19));
        // Row 20 is the anchor row and lies just below the sprite, so it stays transparent.
        assertEquals(0, canvas.getRGB(6, 20));
        // The second sprite is anchored at x 30, so it covers x 26..33 and y 12..19.
        assertEquals(0xFF000000 | TestRom.SPRITE_RGB, canvas.getRGB(26, 12));
        // Id 0x99 has no table entry or archive, so nothing is drawn there and the id is logged as
        // unresolved.
        assertEquals(0, canvas.getRGB(50, 19));
        assertTrue(log.toString().contains("Pokemon: 2/3 drawn"), log.toString());
        assertTrue(log.toString().contains("unresolved: 0x0099"), log.toString());
    }

    @Test
    void parsePokeIdTxtReadsDecimalAndHexPairsAndSkipsOtherLines() throws Exception {
        // The file mixes a comment, a decimal pair with a trailing comma, a hex pair with a
        // trailing comment, a non-numeric key, a lone number, an overflowing key and an "="
        // separator. Only three pairs survive.
        Path file = Files.writeString(dir.resolve("pokeid.py"), String.join("\n",
                "# id: sprite",
                "12: 34,",
                "0x0C1: 0x1F  # hex",
                "m001 5",
                "9",
                "99999999999 1",
                "0x10 = 3"));
        assertEquals(Map.of(12, 34, 0xC1, 0x1F, 0x10, 3), PokemonRenderer.parsePokeIdTxt(file));
        // A missing file yields an empty map rather than an exception.
        assertEquals(Map.of(), PokemonRenderer.parsePokeIdTxt(dir.resolve("missing.txt")));
    }
}
