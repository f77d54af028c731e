/*
 * A Swing editor for Nintendo DS ROMs. Opening a ROM extracts it into a folder and lists its maps.
 * The chosen map is rendered with optional Pokémon, NPC and object overlays, and its NPC and
 * object placements can be selected, dragged, added, deleted and edited field by field. Each edit
 * rebuilds one layer's bytes from parsed placement rows, swaps that layer into the in-memory map,
 * keeps the map in the edited set and renders it again. Saving builds a new ROM from the original
 * plus every edited map and any changed field data. A second card runs the Pokémon randomizer on
 * its own thread, and playback builds animation frames on a worker thread and paints them on the
 * event thread.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import load.MapData;
import load.PokemonRandomizer;
import load.RomExtractor;
import render.FieldDataTables;
import render.Lz;
import render.MapRenderer;
import render.NpcEditorBackend;
import render.NpcRenderer;
import render.ObjectEditorBackend;
import render.ObjectRenderer;
import render.RenderOptions;
import render.RenderResult;
import render.Sprite;

/**
 * The editor window. Each button hands its work to a package-private method, and the Swing parts
 * are built without a frame (only run() makes one), so a headless test takes the window's path.
 * All methods run on the event thread; only the randomizer and the playback frames leave it.
 */
public final class App {

    /**
     * Card names, used both to register the two views and to choose which one showView brings
     * forward.
     */
    private static final String MAP_VIEW = "map";
    private static final String RANDOMIZER_VIEW = "randomizer";
    /** The map animations count ticks at sixty a second. */
    private static final long NANOS_PER_TICK = 1_000_000_000L / 60;

    /**
     * The top-level panel: sidebar to the west, card views in the centre, status bar to the south.
     */
    private final JPanel root = new JPanel(new BorderLayout());
    private final CardLayout cards = new CardLayout();
    private final JPanel views = new JPanel(this.cards);
    private final NavButton mapNav = new NavButton("Map view", true);
    private final NavButton randomizerNav = new NavButton("Randomizer", false);
    /**
     * Cleared and refilled by openRom with the maps found in the extracted ROM.
     */
    final DefaultListModel<RomExtractor.MapPair> mapModel = new DefaultListModel<>();
    private final JList<RomExtractor.MapPair> mapList = new JList<>(this.mapModel);
    private final ToolButton pokemonButton = new ToolButton("Pokémon");
    private final ToolButton npcButton = new ToolButton("NPCs");
    private final ToolButton objectButton = new ToolButton("Objects");
    /** A row of its own under the toolbar; a fixed column count lets its height follow its rows. */
    private final JPanel planeBar = new JPanel(new GridLayout(0, 12, 6, 6));
    private final List<ToolButton> planeButtons = new ArrayList<>();
    private final ToolButton playButton = new ToolButton("Play");
    final ToolButton selectTool = new ToolButton("Select");
    final ToolButton addNpcTool = new ToolButton("Add NPC");
    final ToolButton addObjectTool = new ToolButton("Add object");
    /** What the add tools offer: NpcChoice or ObjectChoice rows, labelled by their toString. */
    final JComboBox<Object> choices = new JComboBox<>();
    private final JPanel fieldPanel = new JPanel(new GridLayout(0, 2, 6, 4));
    private final List<JTextField> fieldInputs = new ArrayList<>();
    final MapCanvas canvas = new MapCanvas();
    private final JTextArea logArea = new JTextArea();
    final JLabel statusMessage = new JLabel("Open a ROM to begin.");
    private final JLabel statusMap = new JLabel(" ");
    private final JLabel randomizerRom = new JLabel("No ROM is open.");
    private final JLabel randomizerOutput = new JLabel("No output ROM chosen.");
    private final ToolButton randomizeButton = new ToolButton("Randomize");
    final JTextArea progressArea = new JTextArea();
    final JLabel resultLabel = new JLabel(" ");
    /**
     * The delay is integer milliseconds: 16_666_666 ns / 1_000_000 = 16 ms. Because playTick works
     * out the tick from elapsed time rather than by counting timer events, this rounding does not
     * make the animation drift.
     */
    private final Timer playTimer = new Timer((int) (NANOS_PER_TICK / 1_000_000L), event -> this.playTick());
    /**
     * A single thread, so at most one playback frame is built at a time. It is a daemon so it
     * never keeps the JVM alive by itself.
     */
    private final ExecutorService playWorker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "playback");
        thread.setDaemon(true);
        return thread;
    });
    /** Edited maps stay in memory until a save writes them, and a map chosen again shows its edits. */
    private final Map<RomExtractor.MapPair, MapData> edited = new LinkedHashMap<>();
    /**
     * Plane number to visibility. A plane with no entry counts as visible, as the plane buttons'
     * getOrDefault(plane, true) shows. It is cleared whenever a map is selected.
     */
    private final Map<Integer, Boolean> planes = new HashMap<>();

    /**
     * Null until a ROM has been opened. romChooser starts in its folder and saveRom refuses to
     * write over it.
     */
    private Path rom;
    /**
     * The extraction folder. Null until a ROM opens, and setTool offers nothing to add while it is
     * null.
     */
    private Path romRoot;
    /**
     * The map list from the last successful open, handed to the randomizer.
     */
    private List<RomExtractor.MapPair> maps = List.of();
    private RomExtractor.MapPair pair;
    /**
     * Null until a map is selected, and again after a new ROM opens. press ignores clicks while it
     * is null.
     */
    MapData map;
    private Path pokeIdTxt;
    private boolean showPokemon = true;
    private boolean showNpc = true;
    private boolean showObjects = true;
    private RenderResult result;
    private Path randomizerTarget;
    /**
     * Non-null exactly while playback runs. togglePlay and renderMap use it as the playing flag.
     */
    private MapRenderer.PlaybackScene playScene;
    private BufferedImage playImage;
    /**
     * The System.nanoTime at which play started, the origin that playTick counts ticks from.
     */
    private long playStart;
    private Future<?> playTask;
    /**
     * Completes once the last requested frame has been painted. playTick uses it to avoid starting
     * a second frame while one is in flight.
     */
    private CompletableFuture<Void> playShown;
    /**
     * Compared by identity against the three tool buttons.
     */
    private ToolButton tool = this.selectTool;
    /**
     * Sprite archive indexes by id, replaced on each open. box, setTool and the sprite lookups
     * read them.
     */
    private Map<Integer, Path> npcArchives = Map.of();
    private Map<Integer, List<Path>> targetArchives = Map.of();
    /** The selected placement: its layer's index and its row there; -1 when none. */
    private int selectedLayer = -1;
    /**
     * Meaningful only while selectedLayer is not -1. It is a position in the list that rows
     * returns for that layer.
     */
    private int selectedRow;

    /**
     * Builds the whole component tree. CardLayout shows the first card added, so the map view is
     * shown first, matching mapNav being created active.
     */
    App() {
        this.root.setBackground(Theme.WIN_BG);
        this.root.add(this.sidebar(), BorderLayout.WEST);
        this.views.add(this.mapView(), MAP_VIEW);
        this.views.add(this.randomizerView(), RANDOMIZER_VIEW);
        this.root.add(this.views, BorderLayout.CENTER);
        this.root.add(this.statusBar(), BorderLayout.SOUTH);
    }

    /**
     * The frame is made on the event thread. Closing it exits the JVM.
     */
    public static void run() {
        SwingUtilities.invokeLater(() -> {
            App app = new App();
            JFrame frame = new JFrame("Map editor");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(app.root);
            frame.setSize(1280, 820);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }

    /**
     * A vertical box holding the open button, the two view buttons, the MAPS header and the
     * scrolling map list.
     */
    private JPanel sidebar() {
        JPanel side = new JPanel();
        side.setLayout(new BoxLayout(side, BoxLayout.Y_AXIS));
        side.setBackground(Theme.SIDEBAR_BG);
        side.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        side.setPreferredSize(new Dimension(230, 0));

        ToolButton open = new ToolButton("Open ROM…");
        // Stretched to the sidebar's width, as the nav buttons are.
        open.setPreferredSize(new Dimension(1, 32));
        open.setMaximumSize(new Dimension(Integer.MAX_VALUE, 32));
        open.addActionListener(event -> this.chooseRom());
        this.mapNav.addActionListener(event -> this.showView(MAP_VIEW));
        this.randomizerNav.addActionListener(event -> this.showView(RANDOMIZER_VIEW));

        JLabel header = App.label("MAPS", Theme.HEADER_TXT, Theme.title());
        header.setBorder(BorderFactory.createEmptyBorder(14, 2, 6, 0));
        this.mapList.setBackground(Theme.PANEL_BG);
        // Draws each pair by its name() rather than its toString. It passes false for focus so the
        // default focus outline is not drawn, then replaces the border with fixed padding.
        this.mapList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                          final boolean selected, final boolean focused) {
                JLabel cell = (JLabel) super.getListCellRendererComponent(list,
                        ((RomExtractor.MapPair) value).name(), index, selected, false);
                cell.setBackground(selected ? Theme.LIST_SELECTED_BG : Theme.PANEL_BG);
                cell.setForeground(selected ? Theme.BTN_ACTIVE_TXT : Theme.BTN_INACTIVE_TXT);
                cell.setFont(Theme.small());
                cell.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
                return cell;
            }
        });
        // Choosing the map already shown does nothing, so a repeated selection event does not stop
        // playback or reload the map.
        this.mapList.addListSelectionListener(event -> {
            RomExtractor.MapPair chosen = this.mapList.getSelectedValue();
            // Clearing the list on open also fires this, with nothing selected.
            if (!event.getValueIsAdjusting() && chosen != null && !chosen.equals(this.pair)) {
                this.selectMap(chosen);
            }
        });

        // BoxLayout lines children up by their alignmentX, so every part gets the same left
        // alignment and they share one edge.
        for (JComponent part : List.of(open, this.mapNav, this.randomizerNav, header)) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
        }
        JScrollPane list = App.scroll(this.mapList);
        list.setAlignmentX(Component.LEFT_ALIGNMENT);
        side.add(open);
        side.add(Box.createVerticalStrut(12));
        side.add(this.mapNav);
        side.add(Box.createVerticalStrut(6));
        side.add(this.randomizerNav);
        side.add(header);
        side.add(list);
        return side;
    }

    /**
     * Toolbar with the plane row under it, the map canvas in a scroll pane, and to the east the
     * field panel above the render log.
     */
    private JPanel mapView() {
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 6));
        toolbar.setBackground(Theme.TOOLBAR_BG);
        ToolButton save = new ToolButton("Save ROM…");
        save.addActionListener(event -> this.chooseSave());
        this.pokemonButton.addActionListener(event -> this.setShowPokemon(!this.showPokemon));
        this.npcButton.addActionListener(event -> this.setShowNpc(!this.showNpc));
        this.objectButton.addActionListener(event -> this.setShowObjects(!this.showObjects));
        this.playButton.addActionListener(event -> this.togglePlay());
        ToolButton delete = new ToolButton("Delete");
        delete.addActionListener(event -> this.deleteSelection());
        // Each listener captures its own button and makes it the current tool.
        for (ToolButton button : List.of(this.selectTool, this.addNpcTool, this.addObjectTool)) {
            button.addActionListener(event -> this.setTool(button));
        }
        // Matches the tool field's initial value, the select tool.
        this.selectTool.setActive(true);
        // Disabled rather than hidden, so the toolbar and the map below keep their place.
        this.choices.setEnabled(false);
        // Sizes the combo box from this sample text instead of its widest item, so swapping the
        // offered lists does not resize the toolbar.
        this.choices.setPrototypeDisplayValue("0x0000   NPC n000   (sprite missing)");
        this.choices.setBackground(Theme.PANEL_BG);
        this.choices.setForeground(Theme.STATUS_VAL);
        this.choices.setFont(Theme.small());
        // The three overlays start active, matching the showPokemon, showNpc and showObjects
        // fields, which start true.
        this.pokemonButton.setActive(true);
        this.npcButton.setActive(true);
        this.objectButton.setActive(true);
        this.planeBar.setOpaque(false);
        // GridLayout counts one gap fewer than its rows, so with no planes the bottom inset is
        // cancelled and the row takes no height.
        this.planeBar.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
        toolbar.add(save);
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(this.pokemonButton);
        toolbar.add(this.npcButton);
        toolbar.add(this.objectButton);
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(this.playButton);
        toolbar.add(Box.createHorizontalStrut(12));
        toolbar.add(this.selectTool);
        toolbar.add(this.addNpcTool);
        toolbar.add(this.addObjectTool);
        toolbar.add(delete);
        toolbar.add(this.choices);

        this.logArea.setEditable(false);
        this.logArea.setBackground(Theme.PANEL_BG);
        this.logArea.setForeground(Theme.STATUS_VAL);
        this.logArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        JScrollPane log = App.scroll(this.logArea);
        this.fieldPanel.setBackground(Theme.PANEL_BG);
        this.fieldPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JPanel side = new JPanel(new BorderLayout());
        side.setPreferredSize(new Dimension(340, 0));
        side.add(this.fieldPanel, BorderLayout.NORTH);
        side.add(log, BorderLayout.CENTER);

        JPanel bars = new JPanel(new BorderLayout());
        bars.setBackground(Theme.TOOLBAR_BG);
        bars.add(toolbar, BorderLayout.CENTER);
        bars.add(this.planeBar, BorderLayout.SOUTH);
        JPanel view = new JPanel(new BorderLayout());
        view.setBackground(Theme.WIN_BG);
        view.add(bars, BorderLayout.NORTH);
        view.add(App.scroll(this.canvas), BorderLayout.CENTER);
        view.add(side, BorderLayout.EAST);
        return view;
    }

    /**
     * The randomizer card: a title, the open ROM's path, an output row, the progress log in the
     * middle and a result banner at the bottom.
     */
    private JPanel randomizerView() {
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        top.setOpaque(false);
        ToolButton output = new ToolButton("Output ROM…");
        output.addActionListener(event -> this.chooseRandomizerOutput());
        // Reads randomizerTarget when clicked, so the output most recently chosen is the one used.
        this.randomizeButton.addActionListener(event -> this.randomize(this.randomizerTarget));
        this.randomizerRom.setForeground(Theme.STATUS_VAL);
        this.randomizerRom.setFont(Theme.small());
        this.randomizerOutput.setForeground(Theme.STATUS_VAL);
        this.randomizerOutput.setFont(Theme.small());
        JPanel outputRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        outputRow.setOpaque(false);
        outputRow.add(output);
        outputRow.add(this.randomizerOutput);
        outputRow.add(this.randomizeButton);
        // Each part is left-aligned and followed by a 10 px gap.
        for (JComponent part : List.of(App.label("Randomize Pokémon placements", Theme.HEADER_TXT, Theme.title()),
                this.randomizerRom, outputRow)) {
            part.setAlignmentX(Component.LEFT_ALIGNMENT);
            top.add(part);
            top.add(Box.createVerticalStrut(10));
        }

        this.progressArea.setEditable(false);
        this.progressArea.setBackground(Theme.PANEL_BG);
        this.progressArea.setForeground(Theme.STATUS_VAL);
        this.progressArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        this.resultLabel.setOpaque(true);
        this.resultLabel.setFont(Theme.smallBold());
        this.resultLabel.setBackground(Theme.PANEL_BG);
        this.resultLabel.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 10));

        JPanel view = new JPanel(new BorderLayout(0, 10));
        view.setBackground(Theme.CANVAS_PANEL);
        view.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        view.add(top, BorderLayout.NORTH);
        view.add(App.scroll(this.progressArea), BorderLayout.CENTER);
        view.add(this.resultLabel, BorderLayout.SOUTH);
        return view;
    }

    private JPanel statusBar() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(Theme.STATUS_BG);
        bar.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        this.statusMessage.setForeground(Theme.STATUS_TXT);
        this.statusMessage.setFont(Theme.small());
        this.statusMap.setForeground(Theme.STATUS_VAL);
        this.statusMap.setFont(Theme.smallBold());
        bar.add(this.statusMessage, BorderLayout.CENTER);
        bar.add(this.statusMap, BorderLayout.EAST);
        return bar;
    }

    private static JLabel label(final String text, final Color color, final Font font) {
        JLabel label = new JLabel(text);
        label.setForeground(color);
        label.setFont(font);
        return label;
    }

    /**
     * Wraps content in a themed scroll pane. The 16 px unit increment makes wheel and arrow
     * scrolling move faster than the default, and the viewport takes the content's background so
     * space beyond small content matches it.
     */
    private static JScrollPane scroll(final JComponent content) {
        JScrollPane pane = new JScrollPane(content);
        pane.getVerticalScrollBar().setUI(new DarkScrollBarUI());
        pane.getHorizontalScrollBar().setUI(new DarkScrollBarUI());
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.getHorizontalScrollBar().setUnitIncrement(16);
        pane.setBorder(BorderFactory.createLineBorder(Theme.PANEL_INNER_BDR));
        pane.setBackground(Theme.STATUS_BG);
        pane.getViewport().setBackground(content.getBackground());
        return pane;
    }

    /**
     * Switches the card and lights only the view button for the card now shown.
     */
    private void showView(final String view) {
        this.cards.show(this.views, view);
        this.mapNav.setActive(MAP_VIEW.equals(view));
        this.randomizerNav.setActive(RANDOMIZER_VIEW.equals(view));
    }

    private void status(final String message) {
        this.statusMessage.setText(message);
    }

    /**
     * Starts in the open ROM's folder, or in the chooser's default folder when no ROM is open.
     * Only .nds files are listed.
     */
    private JFileChooser romChooser() {
        JFileChooser chooser = new JFileChooser(this.rom == null ? null : this.rom.toAbsolutePath().getParent().toFile());
        chooser.setFileFilter(new FileNameExtensionFilter("DS ROM (*.nds)", "nds"));
        return chooser;
    }

    private void chooseRom() {
        JFileChooser chooser = this.romChooser();
        if (chooser.showOpenDialog(this.root) == JFileChooser.APPROVE_OPTION) {
            this.openRom(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Extracts into "<name>_extracted" beside the ROM. A file that is not a ROM fails before the
     * state is touched, so the open ROM, its list and its map stay as they were.
     */
    boolean openRom(final Path file) {
        // The work folder drops the last extension. "game.nds" becomes "game_extracted", while a
        // name with no dot or with its only dot first, such as ".nds", keeps the whole name
        // (".nds_extracted").
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        Path workDir = file.toAbsolutePath().resolveSibling((dot > 0 ? name.substring(0, dot) : name) + "_extracted");
        Path extracted;
        List<RomExtractor.MapPair> found;
        try {
            extracted = RomExtractor.extract(file, workDir);
            found = RomExtractor.listMaps(extracted);
        } catch (IOException e) {
            this.status(name + " was not opened: " + e.getMessage());
            return false;
        }
        // All state changes come after extraction and listing succeeded. Playback stops first so
        // no frame of the old map is shown.
        this.stopPlay();
        this.rom = file;
        this.romRoot = extracted;
        this.maps = found;
        // Edits to the previous ROM's maps are dropped here, unsaved.
        this.edited.clear();
        this.pair = null;
        this.map = null;
        // The NPC and target archive indexes come from this ROM's folders, so sprites and add
        // lists follow the ROM now open.
        RomExtractor.Locations where = RomExtractor.locations(extracted);
        this.npcArchives = NpcEditorBackend.indexArchives(where.npcFolder());
        this.targetArchives = ObjectEditorBackend.indexArchives(where.targetFolder());
        // The selection is cleared before showSelection, which then empties the field panel
        // without reading the map, now null.
        this.selectedLayer = -1;
        this.showSelection();
        // The add list is the new ROM's.
        this.setTool(this.tool);
        this.result = null;
        // The canvas and log are emptied, since no map of the new ROM is chosen yet.
        this.canvas.showImage(null);
        this.logArea.setText("");
        this.statusMap.setText(" ");
        this.planeBar.removeAll();
        this.planeButtons.clear();
        // Clearing the model fires the selection listener with nothing selected, which it ignores.
        this.mapModel.clear();
        this.mapModel.addAll(found);
        this.randomizerRom.setText("ROM: " + file.toAbsolutePath());
        this.status("Opened " + name + ": " + found.size() + " maps.");
        return true;
    }

    /** A map edited earlier is taken from memory, not reloaded, so its edits survive. */
    void selectMap(final RomExtractor.MapPair chosen) {
        // Playback stops before anything else, so a scene of the previous map never keeps
        // painting.
        this.stopPlay();
        // Edited maps are found by their pair. Only maps never edited are loaded from disk.
        MapData loaded = this.edited.get(chosen);
        if (loaded == null) {
            try {
                loaded = MapData.load(chosen);
            } catch (Exception e) {
                this.status(chosen.name() + " could not be loaded: " + e.getMessage());
                // On failure, pair and map still hold the previous map, which stays shown.
                return;
            }
        }
        this.pair = chosen;
        this.map = loaded;
        this.selectedLayer = -1;
        this.pokeIdTxt = MapRenderer.findPokeIdTxt(loaded.rootPath());
        this.planes.clear();
        this.planeButtons.clear();
        this.planeBar.removeAll();
        // Planes are numbered among the type-02 layers only, as RenderOptions.layer02Visibility is.
        for (MapData.Layer layer : loaded.layers()) {
            if (layer.type() != 0x02) {
                continue;
            }
            // Planes are numbered by how many buttons exist so far. With layers of types 0x01,
            // 0x02, 0x03, 0x02, the two type-02 layers become planes 0 and 1.
            int plane = this.planeButtons.size();
            ToolButton button = new ToolButton("Plane " + plane);
            button.setActive(true);
            // Flips the stored visibility, treating a plane with no entry as visible.
            button.addActionListener(event -> this.setPlaneVisible(plane, !this.planes.getOrDefault(plane, true)));
            this.planeButtons.add(button);
            this.planeBar.add(button);
        }
        // Buttons were removed and added after layout, so the row must be laid out and painted
        // again.
        this.planeBar.revalidate();
        this.planeBar.repaint();
        this.renderMap();
        this.showSelection();
        this.status("Showing " + chosen.name() + ".");
    }

    /**
     * Each overlay setter records the flag, lights its button and renders again only when a map is
     * open.
     */
    void setShowPokemon(final boolean show) {
        this.showPokemon = show;
        this.pokemonButton.setActive(show);
        this.rerender();
    }

    void setShowNpc(final boolean show) {
        this.showNpc = show;
        this.npcButton.setActive(show);
        this.rerender();
    }

    void setShowObjects(final boolean show) {
        this.showObjects = show;
        this.objectButton.setActive(show);
        this.rerender();
    }

    /**
     * plane must be a button index made by selectMap for the current map, or planeButtons.get
     * throws.
     */
    void setPlaneVisible(final int plane, final boolean visible) {
        this.planes.put(plane, visible);
        this.planeButtons.get(plane).setActive(visible);
        this.rerender();
    }

    /**
     * The one way an edit reaches a map: the layer with the same index is replaced, the map is
     * kept for Save, and the view renders it afresh.
     */
    void applyLayer(final MapData.Layer layer) {
        // Works on a copy of the layer list. A layer whose index matches no entry leaves the list
        // as it was, but the map is still recorded as edited.
        List<MapData.Layer> layers = new ArrayList<>(this.map.layers());
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).index() == layer.index()) {
                layers.set(i, layer);
            }
        }
        this.map.replaceLayers(layers);
        // The LinkedHashMap keeps maps in the order first edited, which is the order saveRom
        // queues them.
        this.edited.put(this.pair, this.map);
        this.renderMap();
    }

    /**
     * Rebuilds the add list on every call, so calling it with the current tool refreshes the list;
     * openRom and addAt rely on this. The list stays empty for the select tool and while no ROM is
     * open.
     */
    void setTool(final ToolButton chosen) {
        this.tool = chosen;
        for (ToolButton button : List.of(this.selectTool, this.addNpcTool, this.addObjectTool)) {
            button.setActive(button == chosen);
        }
        this.choices.removeAllItems();
        if (this.romRoot != null && chosen != this.selectTool) {
            // Any tool other than Add NPC is taken as Add object here.
            List<?> offered = chosen == this.addNpcTool
                    ? NpcEditorBackend.available(this.npcArchives, this.tables())
                    : ObjectEditorBackend.available(this.targetArchives, this.tables());
            offered.forEach(this.choices::addItem);
        }
        this.choices.setEnabled(chosen != this.selectTool);
    }

    /** A press on the map: the select tool picks (and starts a drag), an add tool places its choice. */
    private void press(final int x, final int y) {
        // With no map shown, clicks do nothing.
        if (this.map == null) {
            return;
        }
        if (this.tool != this.selectTool) {
            this.addAt(x, y, this.choices.getSelectedItem());
        } else if (this.selectAt(x, y)) {
            // A drag starts only when the press selected something, so dragging on empty ground
            // moves nothing.
            this.canvas.dragFrom = new Point(x, y);
        }
    }

    /** Picks the topmost shown NPC or object whose box holds the point; later layers and rows draw on top. */
    boolean selectAt(final int x, final int y) {
        // Cleared first, then overwritten by every hit, so the last matching row of the last
        // matching layer wins.
        this.selectedLayer = -1;
        for (MapData.Layer layer : this.map.layers()) {
            // Only NPC and object layers count, and only while their overlay is shown. Every other
            // layer type is skipped.
            boolean shown = layer.type() == NpcRenderer.LAYER_TYPE ? this.showNpc
                    : layer.type() == ObjectRenderer.LAYER_TYPE && this.showObjects;
            if (!shown) {
                continue;
            }
            List<Object> rows = App.rows(layer);
            for (int row = 0; row < rows.size(); row++) {
                if (this.box(rows.get(row)).contains(x, y)) {
                    this.selectedLayer = layer.index();
                    this.selectedRow = row;
                }
            }
        }
        this.showSelection();
        if (this.selectedLayer < 0) {
            this.status("No NPC or object here.");
        }
        return this.selectedLayer >= 0;
    }

    /**
     * Requires a selection. The placement is rebuilt with its position offset and every other
     * field kept: an NPC at (40, 64) moved by (8, -16) ends at (48, 48).
     */
    void moveSelectionBy(final int dx, final int dy) {
        MapData.Layer layer = this.map.layers().get(this.selectedLayer);
        List<Object> rows = App.rows(layer);
        Object old = rows.get(this.selectedRow);
        if (old instanceof NpcRenderer.NpcPlacement npc) {
            rows.set(this.selectedRow, new NpcRenderer.NpcPlacement(npc.x() + dx, npc.y() + dy, npc.direction(),
                    npc.visible(), npc.npcId(), npc.param(), npc.flag()));
        } else if (old instanceof ObjectRenderer.ObjectPlacement object) {
            rows.set(this.selectedRow, new ObjectRenderer.ObjectPlacement(object.x() + dx, object.y() + dy,
                    object.initialState(), object.targetDefinitionId(), object.normalScriptOverride(),
                    object.touchScriptId()));
        }
        // write also shows the selection again, so the outline moves to the new position.
        this.write(layer, rows);
    }

    /**
     * Places a new NPC or object at the point in the map's first layer of its type, and selects it.
     * A new layer is not made: the container's layer set is left as the map has it.
     */
    boolean addAt(final int x, final int y, final Object choice) {
        // Anything that is not an NpcChoice, including null, picks the object layer type. The null
        // case is reported just below.
        int type = choice instanceof NpcEditorBackend.NpcChoice ? NpcRenderer.LAYER_TYPE : ObjectRenderer.LAYER_TYPE;
        String kind = type == NpcRenderer.LAYER_TYPE ? "NPC" : "object";
        // The first layer of that type in the map's layer order takes the new row.
        MapData.Layer layer = this.map.layers().stream().filter(each -> each.type() == type).findFirst().orElse(null);
        if (choice == null || layer == null) {
            this.status(choice == null ? "Nothing to add: the list is empty."
                    : this.map.name() + " has no " + kind + " layer, so no " + kind + " can be added to it.");
            return false;
        }
        List<Object> rows = App.rows(layer);
        if (choice instanceof NpcEditorBackend.NpcChoice npc) {
            // A new NPC faces 0, starts with INITIAL_ENABLED, uses the choice's source id, and has
            // script and flag 0.
            rows.add(new NpcRenderer.NpcPlacement(x, y, 0, NpcRenderer.INITIAL_ENABLED, npc.sourceId(), 0, 0));
        } else {
            ObjectEditorBackend.ObjectChoice object = (ObjectEditorBackend.ObjectChoice) choice;
            // A choice that creates a definition asks the field data for one, which may already
            // exist or be added now. A negative result means none could be made, and nothing is
            // placed.
            int definition = object.createsDefinition()
                    ? this.tables().ensureObjectDefinition(object.targetId(), object.variant())
                    : object.definitionId();
            if (definition < 0) {
                this.status(String.format("No definition for t%03d_%02d could be added: the field data has no room"
                        + " for another object definition. Nothing was placed.", object.targetId(), object.variant()));
                return false;
            }
            rows.add(new ObjectRenderer.ObjectPlacement(x, y, 0, definition, 0, 0));
            if (object.createsDefinition()) {
                // The list now offers the definition in place of its NEW row; that row stays chosen.
                this.setTool(this.tool);
                // Every item is an ObjectChoice here because the tool is Add object. If several
                // share the definition, the last one stays chosen.
                for (int i = 0; i < this.choices.getItemCount(); i++) {
                    if (((ObjectEditorBackend.ObjectChoice) this.choices.getItemAt(i)).definitionId() == definition) {
                        this.choices.setSelectedIndex(i);
                    }
                }
            }
        }
        // The new row was appended, so it is the last row, and it becomes the selection before
        // write shows it.
        this.selectedLayer = layer.index();
        this.selectedRow = rows.size() - 1;
        this.write(layer, rows);
        this.status("Added " + this.title(rows.get(this.selectedRow)) + ".");
        return true;
    }

    /**
     * Requires a selected row. Its title is taken from the removed placement before the layer is
     * rewritten.
     */
    void deleteSelection() {
        if (this.selectedLayer < 0) {
            this.status("Select an NPC or object to delete.");
            return;
        }
        MapData.Layer layer = this.map.layers().get(this.selectedLayer);
        List<Object> rows = App.rows(layer);
        String removed = this.title(rows.remove(this.selectedRow));
        // Cleared before write, so showSelection afterwards empties the panel instead of reading a
        // row that may no longer exist.
        this.selectedLayer = -1;
        this.write(layer, rows);
        this.status("Deleted " + removed + ".");
    }

    /**
     * The panel's values in its order (NPC: facing, state, NPC id, script, flag, then archive id,
     * offset x, y of its field data entry; object: state, definition, normal and touch script).
     * Nothing changes when a value is not a number or the field data refuses the entry.
     */
    boolean applyFields(final String... texts) {
        // Requires a selection, and texts in the order showSelection lays out its inputs.
        MapData.Layer layer = this.map.layers().get(this.selectedLayer);
        List<Object> rows = App.rows(layer);
        Object old = rows.get(this.selectedRow);
        // An NPC without a field data entry shows its entry fields empty; left empty, no entry is written.
        boolean entry = old instanceof NpcRenderer.NpcPlacement
                && !(texts[5].isBlank() && texts[6].isBlank() && texts[7].isBlank());
        int[] values = new int[old instanceof NpcRenderer.NpcPlacement && !entry ? 5 : texts.length];
        try {
            for (int i = 0; i < values.length; i++) {
                // Integer.decode accepts decimal, "0x" or "#" hex, and a leading 0 as octal, so
                // "010" becomes 8 and "-5" is allowed.
                values[i] = Integer.decode(texts[i].trim());
            }
        } catch (NumberFormatException e) {
            this.status("Every field takes a whole number (" + e.getMessage() + "); nothing was changed.");
            return false;
        }
        if (old instanceof NpcRenderer.NpcPlacement npc) {
            // The entry is updated first, and a refusal leaves the placement unchanged too. The
            // entry updated belongs to the NPC id the placement had before this apply.
            if (entry && !this.tables().updateNpcInfo(npc.npcId(), values[5], values[6], values[7])) {
                this.status(String.format("The field data refused NPC 0x%04X's entry (%d, %d, %d): it needs an"
                        + " existing entry and offsets within -128..127. Nothing was changed.",
                        npc.npcId(), values[5], values[6], values[7]));
                return false;
            }
            // The position is kept. The first five values are facing, state, NPC id, script and
            // flag, in that order.
            rows.set(this.selectedRow, new NpcRenderer.NpcPlacement(npc.x(), npc.y(), values[0], values[1],
                    values[2], values[3], values[4]));
        } else {
            ObjectRenderer.ObjectPlacement object = (ObjectRenderer.ObjectPlacement) old;
            rows.set(this.selectedRow, new ObjectRenderer.ObjectPlacement(object.x(), object.y(), values[0],
                    values[1], values[2], values[3]));
        }
        this.write(layer, rows);
        this.status("Applied to " + this.title(rows.get(this.selectedRow)) + ".");
        return true;
    }

    /** The layer's placements as a list that can be edited: NpcPlacement or ObjectPlacement rows. */
    private static List<Object> rows(final MapData.Layer layer) {
        // A new list each call, so changes to it reach the map only through write.
        return new ArrayList<>(layer.type() == NpcRenderer.LAYER_TYPE
                ? NpcRenderer.parse(layer.data()) : ObjectRenderer.parse(layer.data()));
    }

    /** Builds the layer's bytes from the rows, hands them to applyLayer and shows the selection afresh. */
    @SuppressWarnings("unchecked")
    private void write(final MapData.Layer layer, final List<Object> rows) {
        // The unchecked casts hold because the rows came from rows() for this same layer type,
        // plus any rows of that type added in addAt.
        byte[] data = layer.type() == NpcRenderer.LAYER_TYPE
                ? NpcEditorBackend.buildLayer((List<NpcRenderer.NpcPlacement>) (List<?>) rows)
                : ObjectEditorBackend.buildLayer((List<ObjectRenderer.ObjectPlacement>) (List<?>) rows);
        // Only the data changes. Index, type, name and group fields are carried over, so
        // applyLayer finds the layer by its index.
        this.applyLayer(new MapData.Layer(layer.index(), layer.type(), layer.name(), data, layer.groupIndex(),
                layer.groupLayerIndex()));
        this.showSelection();
    }

    /** The cached tables of the open ROM: the instance Save writes. */
    private FieldDataTables tables() {
        return FieldDataTables.load(RomExtractor.locations(this.romRoot).fieldDataPath());
    }

    private String title(final Object placement) {
        // Titles are made by the backend for the placement's kind, with the open ROM's tables.
        return placement instanceof NpcRenderer.NpcPlacement npc ? NpcEditorBackend.title(npc, this.tables())
                : ObjectEditorBackend.title((ObjectRenderer.ObjectPlacement) placement, this.tables());
    }

    /** The sprite's box as the renderers draw it (placement minus anchor), or an 8 px box around the point. */
    private Rectangle box(final Object placement) {
        int x;
        int y;
        Optional<Sprite> sprite;
        if (placement instanceof NpcRenderer.NpcPlacement npc) {
            x = npc.x();
            y = npc.y();
            sprite = NpcEditorBackend.spriteFor(npc, this.npcArchives, this.tables());
        } else {
            ObjectRenderer.ObjectPlacement object = (ObjectRenderer.ObjectPlacement) placement;
            x = object.x();
            y = object.y();
            sprite = ObjectEditorBackend.spriteFor(object, this.targetArchives, this.tables(), 0);
        }
        // With a 32x32 sprite anchored at (16, 28), a placement at (100, 200) gets the box (84,
        // 172, 32, 32). With no sprite the fallback is (96, 196, 8, 8).
        return sprite.map(shown -> new Rectangle(x - shown.anchorX(), y - shown.anchorY(), shown.image().getWidth(),
                shown.image().getHeight())).orElse(new Rectangle(x - 4, y - 4, 8, 8));
    }

    /** Outlines the selection, fills the field panel with its values and names it in the status bar. */
    private void showSelection() {
        // The row is parsed again from the current layer, so the panel shows the values as they
        // are now stored.
        Object placement = this.selectedLayer < 0 ? null
                : App.rows(this.map.layers().get(this.selectedLayer)).get(this.selectedRow);
        this.canvas.selection = placement == null ? null : this.box(placement);
        this.canvas.repaint();
        this.fieldPanel.removeAll();
        this.fieldInputs.clear();
        if (placement != null) {
            List<String> names;
            List<Object> values;
            if (placement instanceof NpcRenderer.NpcPlacement npc) {
                names = List.of("Facing", "State", "NPC id", "Script", "Flag", "Archive id", "Offset x", "Offset y");
                values = new ArrayList<>(List.of(npc.direction(), npc.visible(), npc.npcId(), npc.param(), npc.flag()));
                // An NPC with no field data entry gets three empty fields, which applyFields reads
                // as "write no entry".
                values.addAll(this.tables().npcInfo(npc.npcId())
                        .map(info -> List.<Object>of(info.archiveId(), info.localX(), info.localY()))
                        .orElse(List.of("", "", "")));
            } else {
                ObjectRenderer.ObjectPlacement object = (ObjectRenderer.ObjectPlacement) placement;
                names = List.of("State", "Definition", "Normal script", "Touch script");
                values = List.of(object.initialState(), object.targetDefinitionId(), object.normalScriptOverride(),
                        object.touchScriptId());
            }
            for (int i = 0; i < names.size(); i++) {
                JTextField input = new JTextField(String.valueOf(values.get(i)), 6);
                input.setBackground(Theme.STATUS_BG);
                input.setForeground(Theme.STATUS_VAL);
                input.setCaretColor(Theme.STATUS_VAL);
                input.setBorder(BorderFactory.createLineBorder(Theme.PANEL_OUTER_BDR));
                this.fieldInputs.add(input);
                this.fieldPanel.add(App.label(names.get(i), Theme.STATUS_TXT, Theme.small()));
                this.fieldPanel.add(input);
            }
            ToolButton apply = new ToolButton("Apply");
            // The Apply button sends every input's text in panel order, the order applyFields
            // indexes them in.
            apply.addActionListener(event -> this.applyFields(
                    this.fieldInputs.stream().map(JTextField::getText).toArray(String[]::new)));
            this.fieldPanel.add(apply);
            this.status(this.title(placement));
        }
        this.fieldPanel.revalidate();
        this.fieldPanel.repaint();
    }

    /**
     * Ignored when no map is shown, so the overlay and plane toggles are safe to press before any
     * map is chosen.
     */
    private void rerender() {
        if (this.map != null) {
            this.renderMap();
        }
    }

    private RenderOptions options() {
        return new RenderOptions(this.showPokemon, this.showNpc, this.showObjects, this.map.pokeObjFolder(),
                this.pokeIdTxt, this.map.npcFolder(), this.map.targetFolder(), this.map.fieldDataPath(),
                this.planes, 0);
    }

    /**
     * The still image is rendered even while playing, so the log and the drawn count stay current.
     */
    private void renderMap() {
        RenderOptions options = this.options();
        this.result = MapRenderer.render(this.map, options);
        this.logArea.setText(this.result.log());
        this.logArea.setCaretPosition(0);
        // The right of the status bar reads like "name   512 × 384   12 drawn": map name, canvas
        // size and drawn items.
        this.statusMap.setText(String.format("%s   %d × %d   %d drawn", this.map.name(), this.map.canvasWidth(),
                this.map.canvasHeight(), this.result.drawnItems()));
        if (this.playScene != null) {
            // Playing on with the new options needs a scene built from them.
            this.startScene(options);
        } else {
            this.canvas.showImage(this.result.image());
        }
    }

    /**
     * With no map shown and nothing playing, the button does nothing. Play starts at tick 0 from
     * now.
     */
    void togglePlay() {
        if (this.playScene != null) {
            this.stopPlay();
        } else if (this.map != null) {
            this.startScene(this.options());
            this.playStart = System.nanoTime();
            this.playButton.setActive(true);
            this.playTimer.start();
        }
    }

    /**
     * A rebuilt scene keeps playStart, so the animation carries on at the same tick count instead
     * of restarting.
     */
    private void startScene(final RenderOptions options) {
        this.playScene = MapRenderer.preparePlayback(this.map, options);
        this.playImage = new BufferedImage(this.playScene.width(), this.playScene.height(), BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * One timer tick: the frame is built on the playback thread and painted here. While a frame is
     * still being built the tick is skipped, so a slow map drops ticks instead of falling behind.
     * The future completes once the frame is on the canvas.
     */
    CompletableFuture<Void> playTick() {
        if (this.playShown != null && !this.playShown.isDone()) {
            return this.playShown;
        }
        MapRenderer.PlaybackScene scene = this.playScene;
        if (scene == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Ticks come from elapsed time: after half a second, 500_000_000 / 16_666_666 gives tick
        // 30, whatever the number of timer events.
        int tick = (int) ((System.nanoTime() - this.playStart) / NANOS_PER_TICK);
        CompletableFuture<Void> shown = new CompletableFuture<>();
        this.playShown = shown;
        // The frame is built on the playback thread. Painting it into playImage and showing it
        // happen back on the event thread.
        this.playTask = this.playWorker.submit(() -> {
            MapRenderer.PlaybackFrame frame = MapRenderer.renderPlaybackFrame(scene, tick);
            SwingUtilities.invokeLater(() -> {
                // A frame from a stopped or rebuilt scene, or an interrupted one (null), is dropped.
                if (scene == this.playScene && frame != null) {
                    Graphics2D graphics = this.playImage.createGraphics();
                    MapRenderer.paintPlayback(scene, frame, graphics, tick);
                    graphics.dispose();
                    this.canvas.showImage(this.playImage);
                }
                // Completed even when the frame is dropped, so later ticks are not held up.
                shown.complete(null);
            });
        });
        return shown;
    }

    /**
     * cancel(true) interrupts a frame still being built. With playScene null, any frame already
     * posted is dropped by playTick's check. The last still render is shown again.
     */
    private void stopPlay() {
        this.playTimer.stop();
        if (this.playTask != null) {
            this.playTask.cancel(true);
        }
        this.playTask = null;
        this.playShown = null;
        this.playScene = null;
        this.playImage = null;
        this.playButton.setActive(false);
        if (this.result != null) {
            this.canvas.showImage(this.result.image());
        }
    }

    /**
     * The save dialog starts in the open ROM's folder.
     */
    private void chooseSave() {
        if (this.rom == null) {
            this.status("Open a ROM first.");
            return;
        }
        JFileChooser chooser = this.romChooser();
        if (chooser.showSaveDialog(this.root) == JFileChooser.APPROVE_OPTION) {
            this.saveRom(chooser.getSelectedFile().toPath());
        }
    }

    /**
     * Builds a new ROM from the original with every edited map and, when dirty, the field data.
     * Edited maps stay edited afterwards, since every save starts again from the original ROM.
     */
    boolean saveRom(final Path output) {
        if (this.rom == null) {
            this.status("No ROM is open.");
            return false;
        }
        // The randomizer's rule: normalized absolute paths, so no spelling of the original passes.
        if (this.rom.toAbsolutePath().normalize().equals(output.toAbsolutePath().normalize())) {
            this.status("The original ROM will not be overwritten.");
            return false;
        }
        RomExtractor.RomSaver saver = new RomExtractor.RomSaver(this.rom);
        if (!saver.ready()) {
            this.status("Original ROM could not be opened.");
            return false;
        }
        for (Map.Entry<RomExtractor.MapPair, MapData> entry : this.edited.entrySet()) {
            // Each edited map's dat file is rebuilt from its current layers. A name ending ".lz",
            // in any case, is LZ10-compressed first.
            Path dat = entry.getKey().datPath();
            byte[] bytes = entry.getValue().buildDatWithLayers(entry.getValue().layers());
            if (dat.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".lz")) {
                bytes = Lz.compressLz10(bytes);
            }
            // Files are queued under the path that PokemonRandomizer.romPath works out from the
            // extraction folder and the extracted file.
            saver.queueFile(PokemonRandomizer.romPath(this.romRoot, dat), bytes);
        }
        FieldDataTables tables = this.tables();
        // Taken before the bytes, so an edit made while the ROM is built stays unsaved.
        long revision = tables.revision();
        boolean fieldData = tables.dirty();
        if (fieldData) {
            saver.queueFile(PokemonRandomizer.romPath(this.romRoot, tables.sourcePath()), tables.bytes());
        }
        RomExtractor.BuildResult built = saver.build(output);
        if (!built.success()) {
            this.status(built.message());
            return false;
        }
        if (fieldData) {
            // The dirty flag is cleared only after a successful build, and only up to the revision
            // taken before the bytes.
            tables.clearDirty(revision);
        }
        // The count is every edited map, including maps saved before, since each save writes them
        // all again.
        this.status("Saved " + this.edited.size() + " edited map(s)" + (fieldData ? " and the field data" : "")
                + " to " + output.getFileName() + ".");
        return true;
    }

    /**
     * Only records the output. Nothing is written until Randomize is pressed.
     */
    private void chooseRandomizerOutput() {
        JFileChooser chooser = this.romChooser();
        if (chooser.showSaveDialog(this.root) == JFileChooser.APPROVE_OPTION) {
            this.randomizerTarget = chooser.getSelectedFile().toPath();
            this.randomizerOutput.setText("Output: " + this.randomizerTarget.toAbsolutePath());
        }
    }

    /**
     * Runs the randomizer on its own thread; progress lines and the result are posted back to the
     * event thread, and the future completes once the result is shown.
     */
    CompletableFuture<PokemonRandomizer.Result> randomize(final Path output) {
        // Stays disabled until showResult, so the button cannot start a second run while one is
        // going.
        this.randomizeButton.setEnabled(false);
        this.progressArea.setText("");
        this.resultLabel.setText(" ");
        this.resultLabel.setBackground(Theme.PANEL_BG);
        this.resultLabel.setBorder(BorderFactory.createEmptyBorder(9, 10, 9, 10));
        // Captured on the event thread before the thread starts, so opening another ROM during a
        // run does not change this run's inputs.
        Path original = this.rom;
        Path extracted = this.romRoot;
        List<RomExtractor.MapPair> list = this.maps;
        CompletableFuture<PokemonRandomizer.Result> shown = new CompletableFuture<>();
        new Thread(() -> {
            PokemonRandomizer.Result outcome = PokemonRandomizer.randomize(original, extracted, list, output,
                    line -> SwingUtilities.invokeLater(() -> this.progressArea.append(line + "\n")));
            SwingUtilities.invokeLater(() -> {
                this.showResult(outcome);
                shown.complete(outcome);
            });
        }, "randomizer").start();
        return shown;
    }

    /**
     * Green or red banner from success, with the randomizer's message and its three counts.
     */
    private void showResult(final PokemonRandomizer.Result outcome) {
        boolean good = outcome.success();
        this.resultLabel.setText(String.format("%s   Maps: %d   Placements: %d   Changed: %d", outcome.message(),
                outcome.mapsRandomized(), outcome.placementsRandomized(), outcome.placementsChanged()));
        this.resultLabel.setForeground(good ? Theme.GOOD_TXT : Theme.DANGER_TXT);
        this.resultLabel.setBackground(good ? Theme.GOOD_BG : Theme.DANGER_BG);
        this.resultLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(good ? Theme.GOOD_BDR : Theme.DANGER_BDR),
                BorderFactory.createEmptyBorder(8, 9, 8, 9)));
        this.randomizeButton.setEnabled(true);
    }

    /**
     * Shows the current map image at its own size, so a mouse position is an image position.
     */
    final class MapCanvas extends JComponent {

        /**
         * Also read by showImage to decide whether the size changed.
         */
        BufferedImage image;
        /** The selection's box, and while it is dragged, where the drag began and where it is now. */
        private Rectangle selection;
        private Point dragFrom;
        private Point dragTo;

        /**
         * One adapter serves as both mouse and motion listener, since drag events go only to
         * motion listeners.
         */
        private MapCanvas() {
            this.setBackground(Theme.CANVAS_BG);
            this.setOpaque(true);
            MouseAdapter mouse = new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent event) {
                    App.this.press(event.getX(), event.getY());
                }

                @Override
                public void mouseDragged(final MouseEvent event) {
                    if (MapCanvas.this.dragFrom != null) {
                        MapCanvas.this.dragTo = event.getPoint();
                        MapCanvas.this.repaint();
                    }
                }

                // Only the outline follows the drag: each edit rebuilds the map's assets, so the move
                // is made once, on release.
                @Override
                public void mouseReleased(final MouseEvent event) {
                    // The drag fields are cleared before the move, so the repaint that the move
                    // triggers draws the outline at the new box without a stale offset.
                    Point from = MapCanvas.this.dragFrom;
                    Point to = MapCanvas.this.dragTo;
                    MapCanvas.this.dragFrom = null;
                    MapCanvas.this.dragTo = null;
                    // A click without movement leaves dragTo null and moves nothing. Dragging from
                    // (50, 60) to (58, 52) moves the selection by (8, -8).
                    if (to != null && !to.equals(from)) {
                        App.this.moveSelectionBy(to.x - from.x, to.y - from.y);
                    }
                }
            };
            this.addMouseListener(mouse);
            this.addMouseMotionListener(mouse);
        }

        /**
         * Relayout is asked for only when the size changes, including to or from null, so the
         * scroll pane follows a new map size while same-size playback frames just repaint.
         */
        private void showImage(final BufferedImage shown) {
            boolean resized = shown == null || this.image == null
                    || shown.getWidth() != this.image.getWidth() || shown.getHeight() != this.image.getHeight();
            this.image = shown;
            if (resized) {
                this.revalidate();
            }
            this.repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            // With no image the canvas asks for 1x1, so the scroll pane shows no scroll bars.
            return this.image == null ? new Dimension(1, 1) : new Dimension(this.image.getWidth(), this.image.getHeight());
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            graphics.setColor(Theme.CANVAS_BG);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (this.image != null) {
                graphics.drawImage(this.image, 0, 0, null);
            }
            if (this.selection != null) {
                // A copy, so the drag offset never changes the stored selection box.
                Rectangle box = new Rectangle(this.selection);
                if (this.dragTo != null) {
                    box.translate(this.dragTo.x - this.dragFrom.x, this.dragTo.y - this.dragFrom.y);
                }
                graphics.setColor(Theme.SELECT_YELLOW);
                // The outline is drawn one pixel outside the box on every side, so it surrounds
                // the sprite without covering its edge pixels.
                graphics.drawRect(box.x - 1, box.y - 1, box.width + 1, box.height + 1);
            }
        }
    }
}
