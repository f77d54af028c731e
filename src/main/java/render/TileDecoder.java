package render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import load.MapData;

/** Extracts TTLP palettes and RAHC tile graphics from tileset containers. */
public final class TileDecoder {
  /** BGR555 values of palette colors 1 and 2 that mark a shadow palette. */
  public static final int SHADOW_MARKER_1 = 14233;
  public static final int SHADOW_MARKER_2 = 30720;

  private TileDecoder() {}

  /** Overload using an empty TXIF manager. */
  public static Map<Integer, TileSet> buildCache(List<MapData.Tileset> tilesets, StringBuilder log) {
    return buildCache(tilesets, new TxifManager(new byte[0]), log);
  }

  /** Decode map tile graphics, marking bundles as split16 when TXIF requires it. */
  public static Map<Integer, TileSet> buildCache(
      List<MapData.Tileset> tilesets, TxifManager txif, StringBuilder log) {
    // A LinkedHashMap keeps bundles in input order, so the logged key list follows the tileset
    // list; a later tileset with the same index replaces the earlier value but keeps the original
    // position.
    Map<Integer, TileSet> cache = new LinkedHashMap<>();
    append(log, "--- Texture Decode --- " + (tilesets == null ? 0 : tilesets.size()) + " bundle(s)\n");
    // The header line is logged before this check, so a null list logs "0 bundle(s)" and returns
    // an empty map.
    if (tilesets == null) return cache;
    for (MapData.Tileset tileSet : tilesets) {
      // Any RuntimeException from one bundle's parsing is logged with its message and skips only
      // that bundle; the loop goes on with the next one.
      try {
        List<PaletteInfo> parsedPalettes = new ArrayList<>();
        for (int p = 0; p < tileSet.palettes().size(); p++) {
          PaletteInfo info = parsePalette(tileSet.palettes().get(p), log, tileSet.index(), p);
          // Unusable palettes are dropped, so positions in the output palette list can differ from
          // positions in the source list.
          if (info != null) parsedPalettes.add(info);
        }
        if (parsedPalettes.isEmpty()) {
          append(log, "Bundle " + tileSet.index() + ": no usable palette resources\n");
          continue;
        }
        // Only the first usable palette decides the shadow flag, and that flag is stored on every
        // graphic of the bundle.
        boolean shadow = isShadowPalette(parsedPalettes.get(0).argb());
        List<TileSet.Graphic> graphics = new ArrayList<>();
        for (int g = 0; g < tileSet.graphics().size(); g++) {
          GfxInfo gfx = parseGraphics(tileSet.graphics().get(g), shadow, log, tileSet.index(), g);
          if (gfx != null)
            graphics.add(
                new TileSet.Graphic(
                    gfx.width(), gfx.height(), gfx.bpp(), gfx.tiled(), gfx.tileSize(),
                    gfx.colorFill(), gfx.patternFill(), shadow, gfx.indices()));
        }
        if (graphics.isEmpty()) {
          append(log, "Bundle " + tileSet.index() + ": no usable character resources\n");
          continue;
        }
        List<TileSet.Palette> outPalettes = new ArrayList<>();
        for (PaletteInfo pi : parsedPalettes) {
          outPalettes.add(new TileSet.Palette(pi.argb(), pi.colorsPerBank()));
        }
        // A null manager is accepted and yields sheet mode.
        boolean split = txif != null && txif.split16Mode(tileSet.index());
        TileSet set = new TileSet(tileSet.index(), split, graphics, outPalettes);
        cache.put(tileSet.index(), set);
        append(
            log,
            String.format(
                "Bundle %d: gfx=%d pal=%d mode=%s primary=%dx%d%n",
                tileSet.index(), graphics.size(), outPalettes.size(),
                split ? "split16" : "sheet", set.width, set.height));
      } catch (RuntimeException ex) {
        append(log, "Bundle " + tileSet.index() + ": " + ex.getMessage() + "\n");
      }
    }
    append(log, "Texture cache keys: " + cache.keySet() + "\n");
    return cache;
  }

  /** One tile graphic prepared for renderer composition. */
  record GfxInfo(
      int width, int height, int bpp, boolean tiled, int tileSize,
      boolean colorFill, boolean patternFill, byte[] indices) {}

  /** Parsed palette colors as ARGB and the number of colors per bank. */
  record PaletteInfo(int[] argb, int colorsPerBank) {}

  /**
   * The method string names the rule in computeDimensions that chose the size and is used only in
   * the log.
   */
  private record Dim(int width, int height, String method) {}

  private static PaletteInfo parsePalette(
      byte[] container, StringBuilder log, int bundle, int index) {
    if (container == null || container.length < 32) return null;
    int block = findBlock(container, "TTLP", "PLTT");
    // The block must have room for the 24-byte header read below.
    if (block < 0 || block + 24 > container.length) return null;
    int size = BinaryUtil.u32(container, block + 4);
    int bits = BinaryUtil.u32(container, block + 8);
    // A depth field of 3 selects 16 colors per bank; any other value selects 256.
    int depth = bits == 3 ? 16 : 256;
    int dataSize = block + 20 <= container.length ? BinaryUtil.u32(container, block + 16) : 0;
    int relativeOffset = block + 24 <= container.length ? BinaryUtil.u32(container, block + 20) : 16;
    int colorOffset = block + 24;
    // The relative offset counts from block + 8; for a block at 0x10 with offset 16 this gives
    // 0x28, the same as the default block + 24.
    int relativePos = block + 8 + relativeOffset;
    if (relativeOffset > 0 && relativePos >= block && relativePos < container.length)
      colorOffset = relativePos;
    // A size below 24 is treated as unknown and the palette may run to the container end.
    int blockEnd = size >= 24 ? Math.min(container.length, block + size) : container.length;
    // With colorOffset 0x28 and dataSize 32 the payload ends at 0x48, giving 16 colors; a zero
    // dataSize falls back to the block end.
    int payloadEnd =
        dataSize > 0 ? Math.min(container.length, colorOffset + dataSize) : blockEnd;
    if (payloadEnd <= colorOffset) return null;
    // An odd trailing byte is dropped by the integer division.
    int count = Math.max(0, (payloadEnd - colorOffset) / 2);
    int[] colors = new int[count];
    for (int i = 0; i < count; i++)
      colors[i] = bgr555(BinaryUtil.u16(container, colorOffset + i * 2), 255);
    append(
        log,
        String.format(
            "Bundle %d palette %d: %d colors bank=%d%n", bundle, index, count, depth));
    return new PaletteInfo(colors, depth);
  }

  private static GfxInfo parseGraphics(
      byte[] container, boolean shadowPalette, StringBuilder log, int bundle, int index) {
    if (container == null || container.length < 48) return null;
    int block = findBlock(container, "RAHC", "CHAR");
    // The 32-byte character header must fit inside the container.
    if (block < 0 || block + 32 > container.length) return null;
    int size = BinaryUtil.u32(container, block + 4);
    int tilesHigh = BinaryUtil.u16(container, block + 8);
    int tilesWide = BinaryUtil.u16(container, block + 10);
    int colorFormat = BinaryUtil.u32(container, block + 12);
    int tileSizeHint = BinaryUtil.u32(container, block + 16);
    int unknownTiled = BinaryUtil.u32(container, block + 20);
    int pixelBytesHint = BinaryUtil.u32(container, block + 24);
    int relativeOffset = BinaryUtil.u32(container, block + 28);
    // Color format 3 means 4 bits per pixel; every other value is treated as 8.
    int bpp = colorFormat == 3 ? 4 : 8;
    int pixelOffset = block + 32;
    int relativePos = block + 8 + relativeOffset;
    // The relative pixel offset is used only when non-zero, smaller than the block size and
    // pointing inside the container.
    if (relativeOffset != 0 && relativeOffset < size && relativePos >= block && relativePos < container.length)
      pixelOffset = relativePos;
    int pixelBytes = pixelBytesHint;
    // When the byte-count hint is non-positive or overruns the container, the count falls back to
    // the bytes up to the block end, clipped to the container, or to the container end if the
    // block size does not reach past the pixel offset.
    if (pixelBytes <= 0 || pixelOffset + pixelBytes > container.length) {
      int blockLimit =
          block + size > pixelOffset ? block + size - pixelOffset : 0;
      pixelBytes =
          blockLimit > 0 ? Math.min(blockLimit, container.length - pixelOffset)
              : container.length - pixelOffset;
    }
    int maxBytes = Math.max(0, Math.min(pixelBytes, container.length - pixelOffset));
    // A pixel offset equal to the container length leaves zero bytes and rejects the graphic.
    if (maxBytes <= 0) return null;
    byte[] indices = BinaryUtil.slice(container, pixelOffset, pixelOffset + maxBytes);
    Dim dimension = computeDimensions(tilesWide, tilesHigh, indices.length, bpp);
    // The graphic counts as tiled when the low byte of the header field at +20 is zero.
    boolean tiled = (unknownTiled & 0xFF) == 0;
    int tileSize = detectTileSize(tiled, tileSizeHint, dimension.width(), dimension.height());
    boolean patternFill = detectPatternFill(indices, dimension.width(), dimension.height(), bpp);
    // Color fill is tested only when pattern fill is false, so at most one flag is set.
    boolean colorFill =
        !patternFill && detectColorFill(indices, dimension.width(), dimension.height(), bpp);
    byte[] expanded = extractIndices(indices, bpp);
    append(
        log,
        String.format(
            "Bundle %d gfx %d: %dx%d bpp=%d tiled=%s tile=%d method=%s shadow=%s%n",
            bundle, index, dimension.width(), dimension.height(), bpp, tiled, tileSize,
            dimension.method(), shadowPalette));
    // Width and height are raised to at least 8 here, but the tile size and fill checks above used
    // the unclamped values.
    return new GfxInfo(
        Math.max(8, dimension.width()), Math.max(8, dimension.height()), bpp, tiled, tileSize,
        colorFill, patternFill, expanded);
  }

  private static Dim computeDimensions(int width, int height, int bytes, int bpp) {
    double pixelsPerByte = bpp == 4 ? 0.5 : 1.0;
    boolean tileUnits = width > 0 && width != 0xFFFF && height > 0 && height != 0xFFFF;
    if (tileUnits) {
      // Tile counts are tried first: 4x2 tiles at 4 bpp predict 32*16*0.5 = 256 bytes, and any
      // length of at least 240 yields 32x16.
      int predictedTile = (int) Math.round(width * 8.0 * height * 8.0 * pixelsPerByte);
      int predictedPixels = (int) Math.round(width * height * pixelsPerByte);
      if (bytes >= predictedTile - 16) return new Dim(width * 8, height * 8, "tileUnits");
      // Otherwise the header values are tried as pixel dimensions with the same 16-byte tolerance.
      if (bytes >= predictedPixels - 16) return new Dim(width, height, "pixels");
    }
    int pixels = bpp == 4 ? bytes * 2 : bytes;
    int[][] common = {
      {256, 256}, {256, 128}, {128, 256}, {128, 128}, {256, 64}, {64, 256}, {128, 64},
      {64, 128}, {64, 64}, {256, 32}, {32, 256}, {128, 32}, {32, 128}, {64, 32}, {32, 64},
      {32, 32}, {16, 16}, {8, 8}
    };
    // The first product match in list order wins, so 8192 pixels give 128x64 rather than 256x32.
    for (int[] candidate : common)
      if (candidate[0] * candidate[1] == pixels)
        return new Dim(candidate[0], candidate[1], "common");
    // Widths are scanned largest first, and the height must be a multiple of 8 from 8 to 2048;
    // 1536 pixels fail at 256 (height 6) and 128 (height 12) and become 64x24.
    for (int candidateWidth : new int[] {256, 128, 64, 32, 16, 8}) {
      if (pixels % candidateWidth != 0) continue;
      int candidateHeight = pixels / candidateWidth;
      if (candidateHeight >= 8 && candidateHeight <= 2048 && candidateHeight % 8 == 0)
        return new Dim(candidateWidth, candidateHeight, "scan");
    }
    // The fallback picks a near-square side rounded up to a multiple of 8 and a height, also a
    // multiple of 8, that covers all pixels; 100 pixels give 16x8.
    int side = (int) Math.ceil(Math.sqrt(Math.max(1, pixels)));
    side = Math.max(8, ((side + 7) / 8) * 8);
    int squareHeight = Math.max(8, ((pixels + side - 1) / side + 7) / 8 * 8);
    return new Dim(side, squareHeight, "fallback");
  }

  /**
   * The hint is ignored; tiled graphics use 16 only when both dimensions divide by 16, else 8.
   */
  private static int detectTileSize(boolean tiled, int hint, int width, int height) {
    if (!tiled) return 0;
    return width % 16 == 0 && height % 16 == 0 ? 16 : 8;
  }

  /**
   * At 4 bpp the listed sizes always count as color fill; other images up to 2048 pixels, except
   * 64x64, with at least 32 bytes need more than 80% of their first bytes (up to 64, so at least
   * 52) to hold two equal nibbles.
   */
  private static boolean detectColorFill(byte[] indices, int width, int height, int bpp) {
    if (bpp != 4) return false;
    for (int[] candidate : new int[][] {{16, 2}, {32, 2}, {64, 2}, {16, 16}, {64, 16}, {32, 16}, {32, 32}, {16, 32}})
      if (candidate[0] == width && candidate[1] == height) return true;
    if (width * height > 2048 || (width == 64 && height == 64) || indices.length < 32) return false;
    int verySimilar = 0;
    int max = Math.min(64, indices.length);
    for (int i = 0; i < max; i++) {
      int value = indices[i] & 0x0F;
      int hi = (indices[i] >>> 4) & 0x0F;
      if (value == hi) verySimilar++;
    }
    return verySimilar > max * 0.8;
  }

  /**
   * Applies only to 64x64 4-bpp data of at least 128 bytes, and counts distinct byte values in the
   * first 512 bytes; 50 or fewer means pattern fill.
   */
  private static boolean detectPatternFill(byte[] indices, int width, int height, int bpp) {
    if (width != 64 || height != 64 || bpp != 4 || indices.length < 128) return false;
    boolean[] seen = new boolean[256];
    int count = 0;
    for (int i = 0; i < Math.min(indices.length, 512); i++) {
      int value = indices[i] & 0xFF;
      if (!seen[value]) {
        seen[value] = true;
        count++;
      }
    }
    return count <= 50;
  }

  /**
   * 8-bpp data is copied so the result does not share the raw slice; 4-bpp bytes expand low nibble
   * first, doubling the length.
   */
  private static byte[] extractIndices(byte[] raw, int bpp) {
    if (bpp == 8) return raw.clone();
    byte[] out = new byte[raw.length * 2];
    int o = 0;
    for (byte value : raw) {
      out[o++] = (byte) (value & 0x0F);
      out[o++] = (byte) ((value >>> 4) & 0x0F);
    }
    return out;
  }

  /**
   * Walks the block chain using the u16 first-block offset at 12 and block count at 14, stepping
   * by each block's size; at each position the tags are tried in the order given.
   */
  public static int findBlock(byte[] container, String... magic) {
    if (container == null || container.length < 4) return -1;
    int firstBlock = container.length >= 14 ? BinaryUtil.u16(container, 12) : 0x10;
    int blockCount = container.length >= 16 ? BinaryUtil.u16(container, 14) : 0;
    // The walk never starts before offset 0x10.
    int position = Math.max(0x10, firstBlock);
    for (int i = 0; i < blockCount && position + 8 <= container.length; i++) {
      for (String tag : magic) if (BinaryUtil.magic(container, position, tag)) return position;
      int size = BinaryUtil.u32(container, position + 4);
      // A size below 8 ends the walk, which prevents looping in place on a zero-length block.
      if (size < 8) break;
      position += size;
    }
    // If the chain does not yield a match, 4-byte-aligned offsets up to 0x90 are scanned directly.
    for (int scan = 0; scan <= Math.min(container.length - 4, 0x90); scan += 4) {
      for (String tag : magic) if (BinaryUtil.magic(container, scan, tag)) return scan;
    }
    return -1;
  }

  /**
   * Each 5-bit channel becomes 8 bits by copying its top three bits into the low bits: 31 gives
   * 255 and 16 gives 132.
   */
  static int bgr555(int raw, int alpha) {
    int r5 = raw & 31;
    int g5 = (raw >>> 5) & 31;
    int b5 = (raw >>> 10) & 31;
    int r = (r5 << 3) | (r5 >>> 2);
    int g = (g5 << 3) | (g5 >>> 2);
    int b = (b5 << 3) | (b5 >>> 2);
    return ((alpha & 0xFF) << 24) | (r << 16) | (g << 8) | b;
  }

  /**
   * Colors 1 and 2 are converted back to BGR555 and compared with the two marker constants.
   */
  private static boolean isShadowPalette(int[] colors) {
    if (colors == null || colors.length < 3) return false;
    return argbToBgr555(colors[1]) == SHADOW_MARKER_1
        && argbToBgr555(colors[2]) == SHADOW_MARKER_2;
  }

  /**
   * Each channel is scaled down by 31/255 with truncation, so 132 maps to 16.
   */
  static int argbToBgr555(int color) {
    int r = ((color >>> 16) & 0xFF) * 31 / 255;
    int g = ((color >>> 8) & 0xFF) * 31 / 255;
    int b = (color & 0xFF) * 31 / 255;
    return b << 10 | g << 5 | r;
  }

  /**
   * A null log is allowed and silently discards text.
   */
  private static void append(StringBuilder log, String text) {
    if (log != null) log.append(text);
  }
}
