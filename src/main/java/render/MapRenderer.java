/*
 * Renders a map's layers into a single image, and supports both one-shot rendering and
 * tick-by-tick playback. Decoded assets are cached per MapData in a weak map and rebuilt when the
 * map's render revision changes. For each distinct option set, the layer list is turned once into
 * a scene: consecutive static layers are flattened into shared full-canvas images, and animated
 * layers become dynamic parts. For a given tick, a hashed background animation state selects or
 * builds a PlaybackFrame that holds per-part images and prepared CTA frame images. paintPlayback
 * then composites static images, dynamic images and CTA placements in scene order over a black
 * fill. Playback callers call preparePlayback once, then renderPlaybackFrame for each tick, then
 * paintPlayback or renderPlayback with that frame.
 */
package render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import load.MapData;
import render.CtaRenderer.CtaAnimation;
import render.CtaRenderer.CtaFrame;
import render.CtaRenderer.CtaPlacement;
import render.CtaRenderer.CtaSection;
import render.PlaArchive.Animation;

public final class MapRenderer {
    /**
     * Weak keys let cached assets disappear once a MapData is unreachable. WeakHashMap is not
     * thread-safe, so every read and write here is done while holding the lock on this map.
     */
    private static final Map<MapData, CachedAssets> CACHE = new WeakHashMap<>();
    /**
     * Pixel budget for one map's finished-frame cache. For example, 1024×1024 frames cost
     * 1,048,576 pixels each, so 22 fit and a 23rd pushes the least recently used one out.
     */
    private static final long FRAME_CACHE_PIXELS = 24_000_000L;
    private static final long BACKGROUND_CACHE_PIXELS = 24_000_000L;
    /**
     * Upper bound on cached background frames per scene, applied in addition to the pixel budget.
     */
    private static final int BACKGROUND_CACHE_ENTRIES = 128;
    /**
     * Block size used to bucket ticks into the render() frame key whenever CTA or PLA data exists,
     * so the key changes at least once every 15 ticks even if no other state differs.
     */
    private static final int ANIMATION_FALLBACK_TICKS = 15;

    private MapRenderer() {}

    /**
     * Drops the cached assets so the next call re-decodes everything; a null map is ignored.
     */
    public static void invalidate(MapData data) {
        if (data == null) return;
        synchronized (CACHE) {
            CACHE.remove(data);
        }
    }

    /**
     * Produces a finished image and log for one tick. Assets and the scene come from the caches,
     * and a frame cache keyed by options plus animation state can skip painting entirely. On a
     * miss the background frame is built or fetched and then composited.
     */
    public static RenderResult render(MapData data, RenderOptions options) {
        long start = System.nanoTime();
        StringBuilder log = new StringBuilder("=== Native Map Renderer ===\n");
        // With no map the caller still gets a 512×512 checkerboard and a zero draw count rather
        // than null.
        if (data == null) return new RenderResult(checkerboard(512, 512), "No map data\n", 0);

        RenderOptions resolvedOptions = resolvedOptions(data, options);
        // Negative ticks are clamped to 0 here and in every public entry point, so tick arithmetic
        // downstream never sees a negative value.
        int tick = Math.max(0, resolvedOptions.animationTick());
        // The canvas is at least 16×16 even if the map reports a smaller or zero size.
        int canvasW = Math.max(16, data.canvasWidth());
        int canvasH = Math.max(16, data.canvasHeight());
        log.append("Map: ").append(data.name()).append(" canvas=").append(canvasW).append('×').append(canvasH).append('\n');
        log.append("Layers: ").append(data.layerSummary()).append('\n');

        CachedAssets assets = assets(data, log);
        PlaybackScene playbackScene = playbackScene(data, resolvedOptions, assets, canvasW, canvasH);
        // animationState does not hash object or NPC layers, whose images change with the raw
        // tick, so frames with either shown are never given a cache key.
        boolean cacheableFrame = !resolvedOptions.showObjects() && !resolvedOptions.showNpc();
        AnimationState animationState = animationState(data, assets, tick);
        FrameKey frameKey = cacheableFrame ? new FrameKey(optionsKey(resolvedOptions), animationState) : null;
        // A hit returns the cached image and draw count, but the log then lacks the per-layer
        // lines written when the frame was first built.
        CachedFrame cachedFrame = frameKey == null ? null : assets.frames().get(frameKey);
        RenderResult out;
        if (cachedFrame != null) {
            log.append("Frame cache hit\n");
            out = new RenderResult(cachedFrame.image(), log.toString(), cachedFrame.drawn());
        } else {
            PlaybackFrame playbackFrame = renderPlaybackFrame(playbackScene, tick);
            out = renderPlayback(playbackScene, playbackFrame, tick, log);
            // The cached image is the same instance that is returned to this caller.
            if (frameKey != null) {
                assets.frames().put(frameKey, new CachedFrame(out.image(), out.drawnItems()));
            }
        }
        double elapsed = (System.nanoTime() - start) / 1_000_000_000.0;
        // Elapsed time covers everything from entry, including asset decoding and scene building
        // on a first call.
        String finalLog = out.log() + String.format("DONE: %d items in %.3fs%n", out.drawnItems(), elapsed);
        return new RenderResult(out.image(), finalLog, out.drawnItems());
    }

    /**
     * Returns a handle for repeated playback calls, or null for null data. Assets are loaded
     * without logging, and the scene for these options is built once and shared with later
     * handles.
     */
    public static PlaybackScene preparePlayback(MapData data, RenderOptions options) {
        if (data == null) return null;
        RenderOptions resolvedOptions = resolvedOptions(data, options);
        int canvasW = Math.max(16, data.canvasWidth());
        int canvasH = Math.max(16, data.canvasHeight());
        CachedAssets assets = assets(data, null);
        return playbackScene(data, resolvedOptions, assets, canvasW, canvasH);
    }

    /**
     * Builds or reuses the per-tick background data: PLA-applied textures, prepared CTA images and
     * one transparent canvas per non-CTA dynamic part. Frames are cached by background animation
     * state, so ticks that hash alike share one frame. Returns null when the thread is
     * interrupted, and nothing is cached in that case.
     */
    public static PlaybackFrame renderPlaybackFrame(PlaybackScene playbackScene, int tick) {
        if (playbackScene == null) return null;
        int currentTick = Math.max(0, tick);
        AnimationState state = backgroundAnimationState(playbackScene, currentTick);
        PlaybackFrame cached = playbackScene.scene.backgroundFrames().get(state);
        if (cached != null) return cached;

        StringBuilder frameLog = new StringBuilder();
        Map<Integer, TileSet> frameTextures = playbackScene.assets.textures();
        // Only the bundles PLA affects are copied, so applying this tick's palette or tile changes
        // never mutates the shared textures used by other ticks.
        if (!playbackScene.assets.pla().isEmpty()) {
            frameTextures = copyTextures(playbackScene.assets.textures(), playbackScene.assets.plaBundles());
            PlaArchive.apply(playbackScene.assets.pla(), frameTextures, currentTick, frameLog);
            frameLog.append("PLA cycle: ")
                    .append(PlaArchive.combinedCycleLength(playbackScene.assets.pla(), 8192))
                    .append('\n');
        }

        // These lists and the array run parallel to scene.parts(); slots for static and CTA parts
        // stay null or zero.
        List<BufferedImage> dynamicImages = new ArrayList<>(playbackScene.scene.parts().size());
        int[] dynamicDrawn = new int[playbackScene.scene.parts().size()];
        for (int i = 0; i < playbackScene.scene.parts().size(); i++) {
            dynamicImages.add(null);
        }

        // Without PLA the textures never change between ticks, so CTA images prepared for an
        // earlier frame can be reused. With PLA they are rebuilt against this tick's textures.
        List<PreparedCtaPart> sharedCtaParts = playbackScene.assets.pla().isEmpty()
                ? playbackScene.scene.backgroundFrames().sharedCtaParts()
                : null;
        List<PreparedCtaPart> ctaParts;
        if (sharedCtaParts != null) {
            // A fresh copy is taken because the list is frozen and stored with this frame below.
            ctaParts = new ArrayList<>(sharedCtaParts);
        } else {
            ctaParts = new ArrayList<>(playbackScene.scene.parts().size());
            for (int i = 0; i < playbackScene.scene.parts().size(); i++) {
                ctaParts.add(null);
            }
            for (int i = 0; i < playbackScene.scene.parts().size(); i++) {
                if (!(playbackScene.scene.parts().get(i) instanceof DynamicPart part)) continue;
                if (part.kind() != DynamicKind.CTA) continue;
                PreparedCtaPart prepared = prepareCtaPart(part, playbackScene.assets.cta(), frameTextures);
                // Abandons the frame mid-preparation; no partial frame is cached.
                if (Thread.currentThread().isInterrupted()) return null;
                ctaParts.set(i, prepared);
            }
        }
        // freezeNullable is used because slots for non-CTA parts hold null.
        List<PreparedCtaPart> frozenCtaParts = freezeNullable(ctaParts);
        if (playbackScene.assets.pla().isEmpty()) {
            // Only the first remembered list is kept, and only in the no-PLA case where it stays
            // valid for every tick.
            playbackScene.scene.backgroundFrames().rememberCtaParts(frozenCtaParts);
        }

        // Field data is loaded once per frame, and only when the scene holds an object or NPC
        // part.
        FieldDataTables tables = null;
        if (playbackScene.scene.usesFieldData()) {
            tables = FieldDataTables.load(playbackScene.options.fieldDataPath());
        }
        for (int i = 0; i < playbackScene.scene.parts().size(); i++) {
            if (Thread.currentThread().isInterrupted()) return null;
            ScenePart scenePart = playbackScene.scene.parts().get(i);
            if (!(scenePart instanceof DynamicPart part) || part.kind() == DynamicKind.CTA) continue;
            // Each dynamic part gets its own full-canvas transparent image so it can later be
            // layered in scene order between static images.
            BufferedImage image = blankCanvas(playbackScene.width, playbackScene.height, false);
            int drawn = renderDynamic(part, playbackScene.options, playbackScene.assets, frameTextures, tables, image, currentTick, frameLog);
            dynamicDrawn[i] = drawn;
            // Images with no draws are not kept, which saves memory and keeps them out of the
            // cache's pixel count; their draw count stays 0.
            if (drawn > 0) {
                dynamicImages.set(i, image);
            }
        }

        if (Thread.currentThread().isInterrupted()) return null;
        // The frame is cached under its state, so any later tick hashing to the same state returns
        // it directly.
        PlaybackFrame frame = new PlaybackFrame(playbackScene.scene, state, frameTextures, freezeNullable(dynamicImages), frozenCtaParts, dynamicDrawn, frameLog.toString());
        playbackScene.scene.backgroundFrames().put(state, frame);
        return frame;
    }

    /**
     * Adds the same header render() writes and delegates to the private overload; a null scene
     * yields a 512×512 checkerboard.
     */
    public static RenderResult renderPlayback(PlaybackScene playbackScene, PlaybackFrame playbackFrame, int tick) {
        if (playbackScene == null) return new RenderResult(checkerboard(512, 512), "No playback scene\n", 0);
        StringBuilder log = new StringBuilder("=== Native Map Renderer ===\n");
        log.append("Map: ").append(playbackScene.mapData.name()).append(" canvas=")
                .append(playbackScene.width).append('×').append(playbackScene.height).append('\n');
        log.append("Layers: ").append(playbackScene.mapData.layerSummary()).append('\n');
        return renderPlayback(playbackScene, playbackFrame, tick, log);
    }

    /**
     * Paints straight onto the caller's Graphics without building a log or a canvas; either
     * argument being null makes this a no-op.
     */
    public static void paintPlayback(PlaybackScene playbackScene, PlaybackFrame playbackFrame, Graphics2D g, int tick) {
        if (playbackScene == null || g == null) return;
        paintPlayback(playbackScene, playbackFrame, g, Math.max(0, tick), null);
    }

    /**
     * Lets callers compare the states of two ticks to tell whether the background frame would
     * differ; a null scene reports STILL.
     */
    public static AnimationState playbackState(PlaybackScene playbackScene, int tick) {
        if (playbackScene == null) return AnimationState.STILL;
        return backgroundAnimationState(playbackScene, Math.max(0, tick));
    }

    /**
     * The lookup and build both happen under the lock on the scenes map, so concurrent callers
     * with equal options build a scene only once.
     */
    private static PlaybackScene playbackScene(MapData data, RenderOptions options,
                                               CachedAssets assets, int canvasW, int canvasH) {
        OptionsKey key = optionsKey(options);
        CachedScene scene;
        synchronized (assets.scenes()) {
            scene = assets.scenes().get(key);
            if (scene == null) {
                scene = buildScene(data, options, assets, canvasW, canvasH);
                assets.scenes().put(key, scene);
            }
        }
        // The wrapper is new on each call, but the CachedScene inside it is shared.
        return new PlaybackScene(data, options, assets, scene, canvasW, canvasH);
    }

    private static RenderResult renderPlayback(PlaybackScene playbackScene, PlaybackFrame playbackFrame, int tick, StringBuilder log) {
        // A frame built for a different scene, for example one prepared before the options
        // changed, is ignored and a frame for this tick is rebuilt.
        PlaybackFrame frame = playbackFrame != null && playbackFrame.scene() == playbackScene.scene
                ? playbackFrame
                : renderPlaybackFrame(playbackScene, tick);

        if (!playbackScene.assets.cta().isEmpty()) {
            log.append("CTA animations: ").append(playbackScene.assets.cta().size())
                    .append(" animated=").append(CtaRenderer.animatedCount(playbackScene.assets.cta())).append('\n');
        }
        log.append(playbackScene.scene.log());
        // The frame can be null here if building it was interrupted.
        if (frame != null) log.append(frame.log());

        BufferedImage canvas = blankCanvas(playbackScene.width, playbackScene.height, false);
        Graphics2D g = canvas.createGraphics();
        int drawn = paintPlayback(playbackScene, frame, g, Math.max(0, tick), log);
        g.dispose();
        // When nothing was drawn, the black canvas is replaced by the checkerboard so an empty map
        // is visibly different from a dark one.
        if (drawn == 0) {
            canvas = checkerboard(playbackScene.width, playbackScene.height);
            log.append("No drawable map content was produced.\n");
        }
        return new RenderResult(canvas, log.toString(), drawn);
    }

    private static int paintPlayback(PlaybackScene playbackScene, PlaybackFrame playbackFrame, Graphics2D g, int tick, StringBuilder log) {
        int drawn = 0;
        Map<Integer, TileSet> sourceTextures = playbackFrame != null && playbackFrame.scene() == playbackScene.scene
                ? playbackFrame.textures()
                : playbackScene.assets.textures();
        // The black fill goes down first so transparent areas of every part show black.
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, playbackScene.width, playbackScene.height);
        // Static draws were counted once at scene-build time, so they are added once however many
        // static images exist.
        drawn += playbackScene.scene.staticDrawn();
        for (int i = 0; i < playbackScene.scene.parts().size(); i++) {
            ScenePart scenePart = playbackScene.scene.parts().get(i);
            // Static parts are full-canvas images drawn at the origin in scene order.
            if (scenePart instanceof StaticPart staticPart) {
                g.drawImage(staticPart.image(), 0, 0, null);
                continue;
            }
            if (!(scenePart instanceof DynamicPart part)) continue;
            if (part.kind() == DynamicKind.CTA) {
                // A CTA part only gets prepared images from a frame built for this scene;
                // otherwise it gets null and draws nothing.
                PreparedCtaPart prepared = playbackFrame == null || playbackFrame.scene() != playbackScene.scene
                        ? null : playbackFrame.ctaParts().get(i);
                int ctaDrawn = paintCta(part, playbackScene, prepared, g, tick, log);
                drawn += ctaDrawn;
                if (log != null) {
                    log.append(String.format("LAYER %02X[%d]: %d direct CTA draws%n",
                            part.layer().type(), part.index(), ctaDrawn));
                }
                continue;
            }
            // Non-CTA dynamic parts have nothing to draw without a frame matching this scene.
            if (playbackFrame == null || playbackFrame.scene() != playbackScene.scene) continue;
            BufferedImage image = playbackFrame.dynamicImages().get(i);
            if (image != null) g.drawImage(image, 0, 0, null);
            // The count is added even when no image was kept; it is 0 in that case.
            drawn += playbackFrame.dynamicDrawn()[i];
        }
        return drawn;
    }

    /**
     * Draws each placement's current animation frame at the section origin plus the placement
     * offset, and returns a count of tiles rather than images. A repeating section with positive
     * pixel size is drawn as a 3×3 grid shifted by whole section sizes.
     */
    private static int paintCta(DynamicPart part, PlaybackScene playbackScene, PreparedCtaPart cached, Graphics2D g, int tick, StringBuilder log) {
        if (part.ctaSection() == null || cached == null) return 0;
        boolean repeat = part.repeat()
                && part.ctaSection().widthPixels() > 0
                && part.ctaSection().heightPixels() > 0;
        // With repeat and widthPixels 256, tx runs over −1, 0 and 1, giving x offsets of −256, 0
        // and 256.
        int start = repeat ? -1 : 0;
        int end = repeat ? 1 : 0;
        int drawn = 0;
        for (PreparedCtaPlacement prepared : cached.placements()) {
            int frameIndex = prepared.animation().frameIndexAtTick(tick);
            // A frame index outside the prepared list, including a negative one, skips the
            // placement.
            if (frameIndex < 0 || frameIndex >= prepared.images().size()) continue;
            BufferedImage frame = prepared.images().get(frameIndex);
            if (frame == null) continue;
            int baseX = part.ctaSection().originX() + prepared.placement().x();
            int baseY = part.ctaSection().originY() + prepared.placement().y();
            for (int ty = start; ty <= end; ty++) {
                for (int tx = start; tx <= end; tx++) {
                    int dx = baseX + tx * part.ctaSection().widthPixels();
                    int dy = baseY + ty * part.ctaSection().heightPixels();
                    // Copies lying entirely off the canvas are skipped and do not add to the
                    // count.
                    if (dx >= playbackScene.width || dy >= playbackScene.height) continue;
                    if (dx + frame.getWidth() <= 0 || dy + frame.getHeight() <= 0) continue;
                    g.drawImage(frame, dx, dy, null);
                    // Each drawn copy adds its animation's tile area; for example, a 2×3-tile
                    // animation drawn at 4 grid positions adds 24.
                    drawn += prepared.animation().widthTiles() * prepared.animation().heightTiles();
                }
            }
        }
        if (log != null && drawn > 0) log.append("  CharaTrans: ").append(drawn).append(" tiles\n");
        return drawn;
    }

    /**
     * Walks the layers in file order. Static output accumulates on the builder's current canvas,
     * and each dynamic part flushes that canvas first, so the stacking order of the layers is
     * kept. Layers that only carry data are logged.
     */
    private static CachedScene buildScene(MapData data, RenderOptions options, CachedAssets assets,
                                          int canvasW, int canvasH) {
        SceneBuilder builder = new SceneBuilder(canvasW, canvasH);
        // Per-type instance counter indexed by layer type; a type outside 0–255 always gets index
        // 0 and is not counted.
        int[] instanceIdx = new int[256];
        boolean hasPla = !assets.pla().isEmpty();

        for (MapData.Layer layer : data.layers()) {
            int type = layer.type();
            int idx = (type >= 0 && type < instanceIdx.length) ? instanceIdx[type]++ : 0;
            byte[] ld = layer.data();
            // With PLA present, a 0x0D layer always goes dynamic, while other layers do so only
            // when they use a PLA-affected tileset.
            boolean usesPla = hasPla && (type == 0x0D
                    || LayerRenderer.staticPartUsesAnyTileset(ld, type, assets.plaBundles()));
            switch (type) {
                case 0x01 -> {
                    builder.log.append(String.format("LAYER 01[%d]: priority marker%n", idx));
                }
                case 0x02 -> {
                    // A hidden instance leaves the switch before addCtaPart, so its CTA placements
                    // are hidden as well.
                    if (!options.layer02Visible(idx)) break;
                    if (usesPla) {
                        builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.LAYER_STATIC));
                        builder.log.append(String.format("LAYER 02[%d]: PLA static plane%n", idx));
                    } else {
                        int drawn = LayerRenderer.renderStaticPart(ld, type, assets.textures(), assets.txif(),
                                builder.canvas(), assets.cta(), builder.log);
                        builder.addStatic(drawn);
                        builder.log.append(String.format("LAYER 02[%d]: cached static=%d%n", idx, drawn));
                    }
                    // The CTA part is added after the plane so it paints above it; for 0x02 it
                    // does not repeat, whereas 0x0A below does.
                    addCtaPart(builder, layer, idx, false);
                }
                case 0x03 -> builder.log.append(String.format("LAYER 03[%d]: collision grid %d bytes%n", idx, ld.length));
                case 0x04 -> {
                    // Object parts only exist when the option is on, which is one reason scenes
                    // are cached per options key.
                    if (options.showObjects()) builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.OBJECT));
                }
                case 0x05 -> {
                    if (usesPla) {
                        builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.LAYER_STATIC));
                        builder.log.append(String.format("LAYER 05[%d]: PLA static plane%n", idx));
                    } else {
                        int drawn = LayerRenderer.renderStaticPart(ld, type, assets.textures(), assets.txif(),
                                builder.canvas(), assets.cta(), builder.log);
                        builder.addStatic(drawn);
                        builder.log.append(String.format("LAYER 05[%d]: cached=%d%n", idx, drawn));
                    }
                }
                case 0x06 -> builder.log.append(String.format("LAYER 06[%d]: movement attributes %d bytes%n", idx, ld.length));
                case 0x07 -> builder.log.append(String.format("LAYER 07[%d]: event rectangles %d bytes%n", idx, ld.length));
                case 0x08 -> {
                    if (options.showNpc()) builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.NPC));
                }
                case 0x09 -> {
                    if (!options.showPokemon()) break;
                    // Pokémon are always drawn into the static canvas, so they never animate in
                    // playback.
                    int drawn = PokemonRenderer.render(ld, options.pokeObjFolder(), options.pokeIdTxt(), builder.canvas(), builder.log);
                    builder.addStatic(drawn);
                    builder.log.append(String.format("LAYER 09[%d]: cached=%d Pokemon%n", idx, drawn));
                }
                case 0x0A -> {
                    if (usesPla) {
                        builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.LAYER_STATIC));
                        builder.log.append(String.format("LAYER 0A[%d]: PLA static plane%n", idx));
                    } else {
                        int drawn = LayerRenderer.renderStaticPart(ld, type, assets.textures(), assets.txif(),
                                builder.canvas(), assets.cta(), builder.log);
                        builder.addStatic(drawn);
                        builder.log.append(String.format("LAYER 0A[%d]: cached static=%d%n", idx, drawn));
                    }
                    addCtaPart(builder, layer, idx, true);
                }
                case 0x0B -> builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.LAYER_FULL));
                case 0x0C -> {
                    // The section, which may be null, is kept so its CTA animation state can feed
                    // the background state hash.
                    CtaSection section = sectionFor(layer);
                    builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.LAYER_FULL, section, false));
                }
                case 0x0D -> {
                    if (usesPla) {
                        builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.SHADOW));
                        builder.log.append(String.format("LAYER 0D[%d]: PLA dynamic shadow%n", idx));
                    } else {
                        int drawn = ShadowRenderer.render(ld, assets.textures(), assets.txif(), builder.canvas(), builder.log);
                        builder.addStatic(drawn);
                        builder.log.append(String.format("LAYER 0D[%d]: cached=%d shadow tiles%n", idx, drawn));
                    }
                }
                case 0x0E -> {
                    CtaSection section = CtaRenderer.parseSection(ld);
                    // A 0x0E section with no placements adds no part.
                    if (!section.placements().isEmpty()) {
                        builder.addDynamic(new DynamicPart(layer, idx, DynamicKind.CTA, section, false));
                    }
                }
                // The type is masked to a byte for display.
                default -> builder.log.append(String.format("Layer 0x%02X[%d]: preserved, not rendered%n", type & 0xff, idx));
            }
        }
        // finish flushes the last static canvas, so static layers after the final dynamic part are
        // kept.
        return builder.finish();
    }

    /**
     * Adds a CTA part only when the layer yields a section with at least one placement.
     */
    private static void addCtaPart(SceneBuilder builder, MapData.Layer layer, int index, boolean repeat) {
        CtaSection section = sectionFor(layer);
        if (section != null && !section.placements().isEmpty()) {
            builder.addDynamic(new DynamicPart(layer, index, DynamicKind.CTA, section, repeat));
        }
    }

    /**
     * Types 0x02, 0x0A and 0x0C carry an embedded section that is extracted, 0x0E is a section in
     * full, and any other type, or an empty result, gives null.
     */
    private static CtaSection sectionFor(MapData.Layer layer) {
        if (layer == null) return null;
        byte[] section = switch (layer.type()) {
            case 0x02, 0x0A, 0x0C -> CtaRenderer.extractCharaTrans(layer.data(), layer.type());
            case 0x0E -> layer.data();
            default -> new byte[0];
        };
        if (section.length == 0) return null;
        return CtaRenderer.parseSection(section);
    }

    /**
     * Draws one non-CTA dynamic part onto its own canvas for this tick and logs its draw count.
     * LAYER_STATIC and SHADOW use the frame's textures so PLA changes show up. LAYER_FULL also
     * receives the tick.
     */
    private static int renderDynamic(DynamicPart part, RenderOptions options, CachedAssets assets,
                                     Map<Integer, TileSet> textures, FieldDataTables tables,
                                     BufferedImage image, int tick, StringBuilder log) {
        MapData.Layer layer = part.layer();
        int type = layer.type();
        int drawn = switch (part.kind()) {
            // CTA parts are drawn directly at paint time, so they contribute nothing here.
            case CTA -> 0;
            case LAYER_STATIC -> LayerRenderer.renderStaticPart(layer.data(), type, textures, assets.txif(),
                    image, assets.cta(), log);
            case LAYER_FULL -> LayerRenderer.renderLayer(layer.data(), type, textures, assets.txif(),
                    image, assets.cta(), tick, log);
            case SHADOW -> ShadowRenderer.render(layer.data(), textures, assets.txif(), image, log);
            case OBJECT -> ObjectRenderer.render(layer.data(), options.targetFolder(),
                    tables == null ? FieldDataTables.load(options.fieldDataPath()) : tables, image, tick, log);
            case NPC -> NpcRenderer.render(layer.data(), options.npcFolder(), options.pokeObjFolder(), options.pokeIdTxt(),
                    tables == null ? FieldDataTables.load(options.fieldDataPath()) : tables, image, tick, log);
        };
        switch (part.kind()) {
            case LAYER_STATIC -> log.append(String.format("LAYER %02X[%d]: %d PLA static draws%n", type, part.index(), drawn));
            case LAYER_FULL -> log.append(String.format("LAYER %02X[%d]: %d dynamic draws%n", type, part.index(), drawn));
            case SHADOW -> log.append(String.format("LAYER 0D[%d]: %d dynamic shadow tiles%n", part.index(), drawn));
            case OBJECT -> log.append(String.format("LAYER 04[%d]: %d animated objects%n", part.index(), drawn));
            case NPC -> log.append(String.format("LAYER 08[%d]: %d animated NPCs%n", part.index(), drawn));
            default -> {}
        }
        return drawn;
    }

    /**
     * Pre-renders every frame image of every placement against the given textures. A local cache
     * shares images between placements with the same animation, flip bits and frame. Placements
     * naming an animation past the end of the list are skipped. Returns null if the thread is
     * interrupted.
     */
    private static PreparedCtaPart prepareCtaPart(DynamicPart part, List<CtaAnimation> animations, Map<Integer, TileSet> textures) {
        if (part.ctaSection() == null) return null;
        Map<CtaImageKey, BufferedImage> imageCache = new HashMap<>();
        List<PreparedCtaPlacement> placements = new ArrayList<>();
        for (CtaPlacement placement : part.ctaSection().placements()) {
            if (Thread.currentThread().isInterrupted()) return null;
            if (placement.animationIndex() >= animations.size()) continue;
            CtaAnimation animation = animations.get(placement.animationIndex());
            // Bit 0 flips horizontally and bit 1 vertically; flipFlags 0x03 flips both.
            boolean flipX = (placement.flipFlags() & 0x01) != 0;
            boolean flipY = (placement.flipFlags() & 0x02) != 0;
            List<BufferedImage> prepared = new ArrayList<>(animation.frames().size());
            for (int frameIndex = 0; frameIndex < animation.frames().size(); frameIndex++) {
                if (Thread.currentThread().isInterrupted()) return null;
                // Only the two flip bits enter the key, so flags that differ only in higher bits
                // share images.
                CtaImageKey key = new CtaImageKey(placement.animationIndex(), placement.flipFlags() & 0x03, frameIndex);
                BufferedImage img = imageCache.get(key);
                // containsKey is used rather than a null check, so a frame with no tileset is
                // cached as null and not looked up again.
                if (!imageCache.containsKey(key)) {
                    CtaFrame ctaFrame = animation.frames().get(frameIndex);
                    TileSet tileSet = textures.get(ctaFrame.texBundleIndex());
                    img = tileSet == null ? null : tileSet.getPrimaryRectImage(
                            ctaFrame.tileIndex(),
                            animation.widthTiles(), animation.heightTiles(),
                            ctaFrame.paletteResourceIndex(), ctaFrame.paletteBank(),
                            flipX, flipY,
                            32767, 31);
                    imageCache.put(key, img);
                }
                prepared.add(img);
            }
            // The per-frame list may hold nulls for frames whose tileset is missing; paintCta
            // skips those.
            placements.add(new PreparedCtaPlacement(placement, animation, freezeNullable(prepared)));
        }
        return new PreparedCtaPart(List.copyOf(placements));
    }

    /**
     * Returns cached assets when the stored revision matches the map's current one. Otherwise
     * every asset is decoded again and a fresh scene map and frame cache are created, so scenes
     * and frames from the old revision are dropped. Holding the CACHE lock means only one thread
     * decodes at a time.
     */
    private static CachedAssets assets(MapData data, StringBuilder log) {
        synchronized (CACHE) {
            CachedAssets existing = CACHE.get(data);
            if (existing != null && existing.revision() == data.renderRevision()) return existing;

            TxifManager txif = new TxifManager(data.txif());
            // A null log, as passed by preparePlayback and animationState, skips the TXIF debug
            // lines.
            if (log != null) {
                for (String line : txif.debugLog()) log.append(line).append('\n');
            }
            Map<Integer, TileSet> textures = TileDecoder.buildCache(data.tilesets(), txif, log);
            List<CtaAnimation> cta = CtaRenderer.parseArchive(data.cta());
            List<Animation> pla = PlaArchive.parse(data.pla(), log);
            CachedAssets assets = new CachedAssets(data.renderRevision(), txif, textures, cta, pla,
                    usedCtaAnimations(data, cta.size()), PlaArchive.affectedBundles(pla),
                    new HashMap<>(), new FrameCache(FRAME_CACHE_PIXELS));
            CACHE.put(data, assets);
            return assets;
        }
    }

    /**
     * Public form that loads or reuses the map's assets before hashing; null data gives STILL.
     */
    public static AnimationState animationState(MapData data, int tick) {
        if (data == null) return AnimationState.STILL;
        return animationState(data, assets(data, null), Math.max(0, tick));
    }

    /**
     * Folds every animation source affecting the whole image into two 64-bit accumulators, which
     * together form the render() frame key. The sources are referenced CTA animations, PLA
     * animations, the 15-tick block and layers 0x0B and 0x0C. Two ticks with equal results are
     * treated as looking the same.
     */
    private static AnimationState animationState(MapData data, CachedAssets assets, int tick) {
        long first = 0x9e3779b97f4a7c15L;
        long second = 0xcbf29ce484222325L;
        boolean[] usedCta = assets.usedCta();
        for (int i = 0; i < assets.cta().size(); i++) {
            // CTA animations referenced by no layer do not affect the image, so they are left out
            // of the hash.
            if (i >= usedCta.length || !usedCta[i]) continue;
            CtaAnimation animation = assets.cta().get(i);
            long value = animation.visualStateAtTick(tick);
            first = mixState(first, ((long) i << 48) ^ value);
            second = mixState(second, Long.rotateLeft(value, 17) ^ i);
        }
        for (Animation animation : assets.pla()) {
            // Only PLA animations with mode 1–3 and at least one frame are hashed; the same filter
            // is used in backgroundAnimationState.
            if (animation.mode() < 1 || animation.mode() > 3 || animation.frames().isEmpty()) continue;
            // The state is masked to its low 32 bits so sign extension cannot spill into the index
            // bits shifted above it.
            long value = animation.stateAt(tick) & 0xFFFF_FFFFL;
            first = mixState(first, 0x4000_0000_0000_0000L ^ ((long) animation.index() << 32) ^ value);
            second = mixState(second, ((long) animation.texBundleIndex() << 40)
                    ^ ((long) animation.mode() << 32) ^ value);
        }
        if (!assets.cta().isEmpty() || !assets.pla().isEmpty()) {
            // Integer division buckets ticks: ticks 30–44 are all block 2, and tick 45 starts
            // block 3.
            long block = Math.max(0, tick) / ANIMATION_FALLBACK_TICKS;
            first = mixState(first, 0x7a00_0000_0000_0000L ^ block);
            second = mixState(second, 0x3c00_0000_0000_0000L ^ Long.rotateLeft(block, 19));
        }

        // The index advances for every layer, so a 0x0B layer's contribution depends on its
        // position in the whole layer list.
        int instanceIndex = 0;
        for (MapData.Layer layer : data.layers()) {
            int type = layer.type();
            if (type != 0x0B && type != 0x0C) {
                instanceIndex++;
                continue;
            }
            long value = LayerRenderer.visualState(layer.data(), type, tick);
            first = mixState(first, ((long) instanceIndex << 48) ^ ((long) type << 40) ^ value);
            second = mixState(second, Long.rotateLeft(value, 23) ^ instanceIndex);
            instanceIndex++;
        }
        return new AnimationState(first, second);
    }

    /**
     * Hashes only what the background frame depends on: PLA state, full-layer state and its
     * embedded CTA section, and the raw tick for object and NPC parts. Plain CTA parts are skipped
     * because their images are drawn directly at paint time. Returns STILL when no source is
     * active, so every tick shares one frame.
     */
    private static AnimationState backgroundAnimationState(PlaybackScene playbackScene, int tick) {
        long first = 0x9e3779b97f4a7c15L;
        long second = 0xcbf29ce484222325L;
        boolean active = false;
        for (Animation animation : playbackScene.assets.pla()) {
            if (animation.mode() < 1 || animation.mode() > 3 || animation.frames().isEmpty()) continue;
            long value = animation.stateAt(tick) & 0xFFFF_FFFFL;
            first = mixState(first, 0x4000_0000_0000_0000L ^ ((long) animation.index() << 32) ^ value);
            second = mixState(second, ((long) animation.texBundleIndex() << 40)
                    ^ ((long) animation.mode() << 32) ^ value);
            active = true;
        }
        int partIndex = 0;
        for (ScenePart scenePart : playbackScene.scene.parts()) {
            if (!(scenePart instanceof DynamicPart part)) {
                partIndex++;
                continue;
            }
            // The part index still advances for skipped parts, keeping it aligned with the scene's
            // list.
            if (part.kind() == DynamicKind.CTA) {
                partIndex++;
                continue;
            }
            long value = 0;
            boolean animated = false;
            switch (part.kind()) {
                case LAYER_FULL -> {
                    int type = part.layer().type();
                    value = LayerRenderer.visualState(part.layer().data(), type, tick);
                    if (part.ctaSection() != null) {
                        value ^= Long.rotateLeft(ctaSectionState(part.ctaSection(), playbackScene.assets.cta(), tick), 11);
                    }
                    animated = true;
                }
                case OBJECT, NPC -> {
                    // Objects and NPCs hash the tick itself, so each tick gets its own frame while
                    // they are shown.
                    value = Integer.toUnsignedLong(tick);
                    animated = true;
                }
                default -> {}
            }
            if (animated) {
                first = mixState(first, ((long) partIndex << 48) ^ ((long) part.layer().type() << 40) ^ value);
                second = mixState(second, Long.rotateLeft(value, 23) ^ partIndex);
                active = true;
            }
            partIndex++;
        }
        return active ? new AnimationState(first, second) : AnimationState.STILL;
    }

    /**
     * Combines the visual state of each valid placement's animation with its placement and
     * animation indices. Out-of-range placements are skipped but still advance the index, so later
     * placements keep their positions.
     */
    private static long ctaSectionState(CtaSection section, List<CtaAnimation> animations, int tick) {
        long state = 0xcbf29ce484222325L;
        int placementIndex = 0;
        for (CtaPlacement placement : section.placements()) {
            if (placement.animationIndex() >= animations.size()) {
                placementIndex++;
                continue;
            }
            long animationState = animations.get(placement.animationIndex()).visualStateAtTick(tick);
            state = mixState(state, ((long) placementIndex << 48)
                    ^ ((long) placement.animationIndex() << 40)
                    ^ animationState);
            placementIndex++;
        }
        return state;
    }

    /**
     * Marks which CTA animations some layer section actually references; indices at or past count
     * are ignored. A count of 0 returns an empty array straight away.
     */
    private static boolean[] usedCtaAnimations(MapData data, int count) {
        boolean[] used = new boolean[Math.max(0, count)];
        if (data == null || count == 0) return used;
        for (MapData.Layer layer : data.layers()) {
            byte[] section = switch (layer.type()) {
                case 0x02, 0x0A, 0x0C -> CtaRenderer.extractCharaTrans(layer.data(), layer.type());
                case 0x0E -> layer.data();
                default -> new byte[0];
            };
            if (section.length == 0) continue;
            CtaSection parsed = CtaRenderer.parseSection(section);
            for (CtaPlacement placement : parsed.placements()) {
                if (placement.animationIndex() < used.length) used[placement.animationIndex()] = true;
            }
        }
        return used;
    }

    /**
     * Makes an unmodifiable snapshot that, unlike List.copyOf, accepts null elements.
     */
    private static <T> List<T> freezeNullable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Caller options take precedence; otherwise defaults come from the map, including a search for
     * the Pokémon ID file starting at the map's root path.
     */
    private static RenderOptions resolvedOptions(MapData data, RenderOptions options) {
        if (options != null) return options;
        return RenderOptions.defaults(
                data.pokeObjFolder(),
                findPokeIdTxt(data.rootPath()),
                data.npcFolder(),
                data.targetFolder(),
                data.fieldDataPath());
    }

    /**
     * Captures every option that changes scene content; the tick is excluded, so all ticks share
     * one scene.
     */
    private static OptionsKey optionsKey(RenderOptions options) {
        return new OptionsKey(
                options.showPokemon(),
                options.showNpc(),
                options.showObjects(),
                options.pokeObjFolder(),
                options.pokeIdTxt(),
                options.npcFolder(),
                options.targetFolder(),
                options.fieldDataPath(),
                options.layer02Visibility());
    }

    /**
     * Shallow-copies the bundle map and gives each PLA-affected bundle a per-frame copy. Bundles
     * missing from the source are skipped, and LinkedHashMap keeps the source's iteration order.
     */
    private static Map<Integer, TileSet> copyTextures(Map<Integer, TileSet> source, Set<Integer> bundles) {
        Map<Integer, TileSet> result = new LinkedHashMap<>(source);
        for (int bundle : bundles) {
            TileSet tileSet = source.get(bundle);
            if (tileSet != null) result.put(bundle, tileSet.copyForFrame());
        }
        return result;
    }

    // FNV-style prime multiply followed by an xor-shift
    private static long mixState(long state, long value) {
        long mixed = (state ^ value) * 0x100000001b3L;
        // The shift folds high product bits into the low ones; the multiply itself wraps modulo
        // 2^64.
        return mixed ^ (mixed >>> 29);
    }

    /**
     * Searches the hint path, then the working directory, then each ancestor of the hint up to the
     * filesystem root, and returns the first match or null. The hint itself is checked again as
     * the first ancestor's child is not; only ancestors are walked after the working directory.
     */
    public static Path findPokeIdTxt(Path hintPath) {
        Path fromHint = findPokeIdUnder(hintPath);
        if (fromHint != null) return fromHint;
        Path workingDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
        Path fromWorkingDir = findPokeIdUnder(workingDir);
        if (fromWorkingDir != null) return fromWorkingDir;
        Path parent = hintPath == null ? null : hintPath.toAbsolutePath().normalize().getParent();
        while (parent != null) {
            Path found = findPokeIdUnder(parent);
            if (found != null) return found;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Tries every subdirectory in the order listed, and within each one every file name, returning
     * the first regular file found. A match directly under root therefore beats one in a
     * subdirectory.
     */
    private static Path findPokeIdUnder(Path root) {
        if (root == null) return null;
        String[] names = {"POKE ID.txt", "PokeID.txt", "pokeid.txt", "POKEID.txt", "pokeid.py", "PokeID.py", "POKEID.py"};
        String[] subdirs = {"", "gui", "param", "data", "data/param", "field", "field/param", "data/field", "data/field/param"};
        for (String subdir : subdirs) {
            for (String name : names) {
                Path candidate = subdir.isEmpty() ? root.resolve(name) : root.resolve(subdir).resolve(name);
                if (Files.isRegularFile(candidate)) return candidate;
            }
        }
        return null;
    }

    /**
     * A new ARGB image starts fully transparent; only background=true fills it with black.
     */
    private static BufferedImage blankCanvas(int width, int height, boolean background) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        if (background) {
            Graphics2D g = image.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
        return image;
    }

    /**
     * Alternates magenta and dark gray 32-pixel squares, starting with magenta at the top left;
     * squares at the right and bottom edges are clipped by the image.
     */
    private static BufferedImage checkerboard(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int size = 32;
        for (int y = 0; y < height; y += size) {
            for (int x = 0; x < width; x += size) {
                g.setColor(((x/size+y/size)%2==0) ? new Color(255,0,255) : new Color(30,30,30));
                g.fillRect(x,y,size,size);
            }
        }
        g.dispose();
        return image;
    }

    public record AnimationState(long first, long second) {
        /**
         * Returned whenever nothing animates, so all such ticks map to one cache entry.
         */
        public static final AnimationState STILL = new AnimationState(0, 0);
    }

    private enum DynamicKind { CTA, LAYER_STATIC, LAYER_FULL, SHADOW, OBJECT, NPC }

    private sealed interface ScenePart permits StaticPart, DynamicPart {}

    /**
     * One full-canvas image holding the combined output of consecutive static layers.
     */
    private record StaticPart(BufferedImage image) implements ScenePart {}

    /**
     * index is the layer's instance number among layers of the same type; ctaSection is only set
     * for CTA and 0x0C parts, and repeat only matters for CTA drawing.
     */
    private record DynamicPart(MapData.Layer layer, int index, DynamicKind kind, CtaSection ctaSection, boolean repeat) implements ScenePart {
        DynamicPart(MapData.Layer layer, int index, DynamicKind kind) {
            this(layer, index, kind, null, false);
        }
    }

    /**
     * Key for sharing prepared CTA images within one part; flipFlags holds only the two flip bits.
     */
    private record CtaImageKey(int animationIndex, int flipFlags, int frameIndex) {}

    private record PreparedCtaPlacement(CtaPlacement placement, CtaAnimation animation, List<BufferedImage> images) {}

    private record PreparedCtaPart(List<PreparedCtaPlacement> placements) {}

    /**
     * staticDrawn sums all static layers; directCta and backgroundDynamic record whether CTA and
     * non-CTA dynamic parts exist.
     */
    private record CachedScene(List<ScenePart> parts, int staticDrawn, String log,
                               boolean directCta, boolean backgroundDynamic, boolean usesFieldData,
                               BackgroundFrameCache backgroundFrames) {}

    private record OptionsKey(boolean showPokemon, boolean showNpc, boolean showObjects,
                              Path pokeObjFolder, Path pokeIdTxt, Path npcFolder, Path targetFolder,
                              Path fieldDataPath, Map<Integer, Boolean> layer02Visibility) {
        /**
         * The visibility map is copied into an immutable one, with null treated as empty, so the
         * key's equality and hash stay fixed even if the caller later changes its map.
         */
        OptionsKey(boolean showPokemon, boolean showNpc, boolean showObjects,
                   Path pokeObjFolder, Path pokeIdTxt, Path npcFolder, Path targetFolder,
                   Path fieldDataPath, Map<Integer, Boolean> layer02Visibility) {
            Map<Integer, Boolean> visibility = layer02Visibility == null ? Map.of() : Map.copyOf(layer02Visibility);
            this.showPokemon = showPokemon;
            this.showNpc = showNpc;
            this.showObjects = showObjects;
            this.pokeObjFolder = pokeObjFolder;
            this.pokeIdTxt = pokeIdTxt;
            this.npcFolder = npcFolder;
            this.targetFolder = targetFolder;
            this.fieldDataPath = fieldDataPath;
            this.layer02Visibility = visibility;
        }
    }

    private record FrameKey(OptionsKey options, AnimationState state) {}

    /**
     * revision is compared with the map's render revision to decide whether these assets are
     * stale.
     */
    private record CachedAssets(long revision, TxifManager txif, Map<Integer, TileSet> textures,
                                List<CtaAnimation> cta, List<Animation> pla, boolean[] usedCta,
                                Set<Integer> plaBundles, Map<OptionsKey, CachedScene> scenes,
                                FrameCache frames) {}

    private record CachedFrame(BufferedImage image, int drawn) {}

    /**
     * Snapshot of one background state for one scene. Only the state is exposed publicly, and the
     * renderer uses the scene reference to reject frames from another scene.
     */
    public static final class PlaybackFrame {
        private final CachedScene scene;
        private final AnimationState state;
        private final Map<Integer, TileSet> textures;
        private final List<BufferedImage> dynamicImages;
        private final List<PreparedCtaPart> ctaParts;
        private final int[] dynamicDrawn;
        private final String log;

        private PlaybackFrame(CachedScene scene, AnimationState state,
                              Map<Integer, TileSet> textures,
                              List<BufferedImage> dynamicImages,
                              List<PreparedCtaPart> ctaParts,
                              int[] dynamicDrawn,
                              String log) {
            this.scene = scene;
            this.state = state;
            this.textures = textures;
            this.dynamicImages = dynamicImages;
            this.ctaParts = ctaParts;
            this.dynamicDrawn = dynamicDrawn;
            this.log = log;
        }

        public AnimationState state() { return state; }
        private CachedScene scene() { return scene; }
        private Map<Integer, TileSet> textures() { return textures; }
        private List<BufferedImage> dynamicImages() { return dynamicImages; }
        private List<PreparedCtaPart> ctaParts() { return ctaParts; }
        private int[] dynamicDrawn() { return dynamicDrawn; }
        private String log() { return log; }
    }

    /**
     * Opaque handle pairing a map and its options with the shared assets and scene.
     */
    public static final class PlaybackScene {
        private final MapData mapData;
        private final RenderOptions options;
        private final CachedAssets assets;
        private final CachedScene scene;
        private final int width;
        private final int height;

        private PlaybackScene(MapData mapData, RenderOptions options, CachedAssets assets,
                              CachedScene scene, int width, int height) {
            this.mapData = mapData;
            this.options = options;
            this.assets = assets;
            this.scene = scene;
            this.width = width;
            this.height = height;
        }

        public int width() { return width; }
        public int height() { return height; }
        public boolean hasDirectCta() { return scene.directCta(); }
        /**
         * Background frames are needed when there are non-CTA dynamic parts, or when PLA can
         * change the textures that CTA images are prepared from.
         */
        public boolean needsBackgroundFrames() { return scene.backgroundDynamic() || !assets.pla().isEmpty(); }
    }

    /**
     * Per-scene LRU cache of background frames, bounded by both pixel count and entry count, which
     * also holds the CTA images shared in the no-PLA case.
     */
    private static final class BackgroundFrameCache {
        private final long maxPixels;
        private final int maxEntries;
        /**
         * Access order is on, so get moves an entry to the end and the iterator's first entry is
         * the least recently used.
         */
        private final LinkedHashMap<AnimationState, PlaybackFrame> frames = new LinkedHashMap<>(16, 0.75f, true);
        private List<PreparedCtaPart> sharedCtaParts;
        private long pixels;

        BackgroundFrameCache(long maxPixels, int maxEntries) {
            // Both limits are clamped to at least 1.
            this.maxPixels = Math.max(1, maxPixels);
            this.maxEntries = Math.max(1, maxEntries);
        }

        synchronized PlaybackFrame get(AnimationState state) {
            return frames.get(state);
        }

        synchronized List<PreparedCtaPart> sharedCtaParts() {
            return sharedCtaParts;
        }

        synchronized void rememberCtaParts(List<PreparedCtaPart> parts) {
            // The first non-null list wins, and later calls leave it unchanged.
            if (sharedCtaParts == null && parts != null) sharedCtaParts = parts;
        }

        synchronized void put(AnimationState state, PlaybackFrame frame) {
            if (state == null || frame == null) return;
            PlaybackFrame previous = frames.put(state, frame);
            if (previous != null) pixels -= framePixels(previous);
            pixels += framePixels(frame);
            // Evicts least recently used frames until both limits hold, but always keeps at least
            // one. The frame just put is at the end, so it survives even when it alone exceeds the
            // budget.
            while ((pixels > maxPixels || frames.size() > maxEntries) && frames.size() > 1) {
                Map.Entry<AnimationState, PlaybackFrame> eldest = frames.entrySet().iterator().next();
                pixels -= framePixels(eldest.getValue());
                frames.remove(eldest.getKey());
            }
        }

        /**
         * Counts pixels of kept dynamic images and of every prepared CTA image; CTA lists shared
         * between frames are counted once per frame.
         */
        private static long framePixels(PlaybackFrame frame) {
            long total = 0;
            for (BufferedImage image : frame.dynamicImages()) {
                if (image != null) total += (long) image.getWidth() * image.getHeight();
            }
            for (PreparedCtaPart ctaPart : frame.ctaParts()) {
                if (ctaPart == null) continue;
                for (PreparedCtaPlacement placement : ctaPart.placements()) {
                    for (BufferedImage image : placement.images()) {
                        if (image != null) total += (long) image.getWidth() * image.getHeight();
                    }
                }
            }
            return total;
        }
    }

    /**
     * LRU cache of finished render() images for one asset revision, bounded by pixel count only.
     */
    private static final class FrameCache {
        private final long maxPixels;
        private final LinkedHashMap<FrameKey, CachedFrame> frames = new LinkedHashMap<>(16, 0.75f, true);
        private long pixels;

        FrameCache(long maxPixels) {
            this.maxPixels = Math.max(1, maxPixels);
        }

        synchronized CachedFrame get(FrameKey key) {
            return frames.get(key);
        }

        synchronized void put(FrameKey key, CachedFrame frame) {
            // Null keys, frames or images are ignored, so the pixel count never needs a null
            // image.
            if (key == null || frame == null || frame.image() == null) return;
            CachedFrame previous = frames.put(key, frame);
            if (previous != null) pixels -= imagePixels(previous.image());
            pixels += imagePixels(frame.image());
            // As in the background cache, the most recent entry is never evicted, even when it
            // alone exceeds the budget.
            while (pixels > maxPixels && frames.size() > 1) {
                Map.Entry<FrameKey, CachedFrame> eldest = frames.entrySet().iterator().next();
                pixels -= imagePixels(eldest.getValue().image());
                frames.remove(eldest.getKey());
            }
        }

        private static long imagePixels(BufferedImage image) {
            return (long) image.getWidth() * image.getHeight();
        }
    }

    /**
     * Accumulates static output on a lazily created canvas until a dynamic part or finish flushes
     * it into the part list. It also totals draws and records which kinds of dynamic part
     * appeared.
     */
    private static final class SceneBuilder {
        final int width;
        final int height;
        final List<ScenePart> parts = new ArrayList<>();
        final StringBuilder log = new StringBuilder();
        BufferedImage current;
        int currentDrawn;
        int staticDrawn;
        boolean directCta;
        boolean backgroundDynamic;
        boolean usesFieldData;

        SceneBuilder(int width, int height) {
            this.width = width;
            this.height = height;
        }

        BufferedImage canvas() {
            // Created on first use, so runs of layers that draw nothing statically allocate no
            // image.
            if (current == null) current = blankCanvas(width, height, false);
            return current;
        }

        /**
         * Negative counts are treated as 0.
         */
        void addStatic(int drawn) {
            currentDrawn += Math.max(0, drawn);
            staticDrawn += Math.max(0, drawn);
        }

        void addDynamic(DynamicPart part) {
            // Flushing first puts the static output drawn so far below this part.
            flush();
            parts.add(part);
            if (part.kind() == DynamicKind.CTA) {
                directCta = true;
            } else {
                backgroundDynamic = true;
            }
            if (part.kind() == DynamicKind.OBJECT || part.kind() == DynamicKind.NPC) {
                usesFieldData = true;
            }
        }

        void flush() {
            // A canvas with no recorded draws is dropped instead of becoming a part.
            if (current != null && currentDrawn > 0) parts.add(new StaticPart(current));
            current = null;
            currentDrawn = 0;
        }

        CachedScene finish() {
            flush();
            // The part list is copied into an immutable list, and each scene gets its own
            // background frame cache.
            return new CachedScene(List.copyOf(parts), staticDrawn, log.toString(), directCta,
                    backgroundDynamic, usesFieldData,
                    new BackgroundFrameCache(BACKGROUND_CACHE_PIXELS, BACKGROUND_CACHE_ENTRIES));
        }
    }
}
