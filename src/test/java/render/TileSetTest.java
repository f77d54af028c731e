/*
 * Checks TileSet tile images and palette banks, LayerRenderer's drawing of a type 13 static part,
 * and TilesetResolver's overflow banks. All use the same two-graphic tileset from twoGraphics,
 * with one 8bpp and one 4bpp 16x16 graphic and a 32-colour palette.
 */
package render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import fixture.TestRom;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class TileSetTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    /**
     * Tile 0 from an 8bpp graphic and tile 1 from a 4bpp one, every pixel index 1; two 16-colour
     * banks, colour 1 red and 17 green.
     */
    private static TileSet twoGraphics() {
        byte[] ones = new byte[256];
        Arrays.fill(ones, (byte) 1);
        // Holds 32 colours as two 16-colour banks: index 1 is red in bank 0, and index 17 is
        // colour 1 of bank 1.
        int[] colors = new int[32];
        colors[1] = RED;
        colors[17] = GREEN;
        return new TileSet(0, false, List.of(new TileSet.Graphic(16, 16, 8, false, 16, false, false, false, ones),
                new TileSet.Graphic(16, 16, 4, false, 16, false, false, false, ones)),
                List.of(new TileSet.Palette(colors, 16)));
    }

    @Test
    void aType13StaticPartDrawsALaterGraphicsTileInItsOwnBank() {
        // The fixture's static layer tagged 13: one 1x1 tile, tile 1, palette bank 1.
        byte[] layer = ByteBuffer.wrap(TestRom.tileLayer()).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 13)
                .putShort(52, (short) 1).putShort(54, (short) 1).putShort(56, (short) 1).put(59, (byte) 1).array();
        BufferedImage target = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        StringBuilder log = new StringBuilder();
        // The call returns the number of tiles drawn, which is one here. Tile 1 is in the 4bpp
        // graphic and uses bank 1.
        assertEquals(1, LayerRenderer.renderStaticPart(layer, 13, Map.of(0, twoGraphics()),
                new TxifManager(new byte[0]), target, List.of(), log), log::toString);
        // Bank 1's colour 1 is palette entry 17, which is green.
        assertEquals(GREEN, target.getRGB(8, 8));
    }

    @Test
    void aPaletteWriteRunningPastOneBankRefreshesTheLaterBanksTiles() {
        TileSet tiles = twoGraphics();
        assertEquals(GREEN, tiles.getTileImage(1, 0, 1, false, false).getRGB(0, 0));
        int[] colors = new int[32];
        colors[17] = BLUE;
        // Writes 32 colours starting at bank 0, so the write runs into bank 1 and turns entry 17
        // blue.
        tiles.writeBank(0, 0, colors);
        // The tile image read before the write must come back in the new colour rather than the
        // old green.
        assertEquals(BLUE, tiles.getTileImage(1, 0, 1, false, false).getRGB(0, 0));
    }

    @Test
    void aShadowOverflowSlotInsideTheFirstBankKeepsTheBaseTileset() {
        TileSet base = twoGraphics();
        TilesetResolver resolver = new TilesetResolver(Map.of(3, base), null, true);
        // The slot lies inside the first bank, so the result keeps the base tileset and leaves
        // tile id 1 unchanged.
        TilesetResolver.Overflow overflow = resolver.resolveOverflowBank(3, 1, 2);
        assertSame(base, overflow.tileSet());
        assertEquals(1, overflow.adjustedTileId());
    }
}
