/*
 * Builds the catalog screen entirely in code: a header of action buttons, a horizontal row of game
 * cards and a detail panel for the selected game. onCreate lays out the views, shows a cached
 * catalog.json if one exists and queues background tasks on a three-thread executor, while work
 * for the main thread goes through mainHandler or posted runnables. refreshList rebuilds the cards
 * from allGames, filtered by genreFilter and searchQuery. refreshDetails redraws the panel from
 * selectedGame and the shared maps of downloads, progress, errors, parsed details and ratings.
 * Both methods rewire D-pad focus links on every call, because cards are recreated and panel
 * buttons are shown or hidden.
 */
package top.norlazo.return32;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.ActivityHost;
import app.ui.ActivityTask;
import app.ui.ApiClient;
import app.ui.AuthHelper;
import app.ui.ButtonClickListener;
import app.ui.CardFocusListener;
import app.ui.ClickDelegate;
import app.ui.DialogClickListener;
import app.ui.EmulatorState;
import app.ui.CatalogTask;
import app.ui.FocusChangeListener;
import app.ui.GameDetails;
import app.ui.GameDownloader;
import app.ui.GameInfo;
import app.ui.PhonePad;
import app.ui.Rating;
import app.ui.ReviewTask;
import app.ui.RomStore;
import app.ui.StyledDialogBuilder;
import app.ui.TextTask;
import app.ui.Ui;
import app.ui.ViewTask;
import app.ui.VirtualGamepad;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Views and state are public fields, and each listener and task object created here is handed this
 * activity as its first argument.
 */
public class CatalogActivity extends Activity implements ActivityHost {
    /**
     * Bound to the main looper; showMessage schedules its message timeout through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every background task goes through this pool via runInBackground, so at most three run at
     * once and later ones queue; onDestroy shuts it down.
     */
    public final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(3);
    public RomStore gameStore;

    /**
     * Root of the catalog site, taken from the "base" intent extra or a built-in default;
     * gamePageUrl and GameInfo.parseGames build on it.
     */
    public String baseUrl;
    public LinearLayout gameRow;
    public TextView actionButton;
    public TextView deleteButton;
    public TextView messageText;
    public TextView emptyText;
    public android.widget.ScrollView scrollView;
    /**
     * The filtered subset of allGames shown as cards; refreshList replaces the whole list rather
     * than editing it.
     */
    public ArrayList<GameInfo> visibleGames = new ArrayList<>();
    /**
     * Full catalog as parsed; it starts empty and is replaced, not merged, when a catalog is
     * parsed.
     */
    public ArrayList<GameInfo> allGames = new ArrayList<>();
    /**
     * Raw search text; refreshList trims it, and a blank value turns text matching off.
     */
    public String searchQuery = "";
    /**
     * Genre to filter on, or null for all genres; refreshList resets it to null when no game in
     * allGames still has that genre.
     */
    public String genreFilter;
    public TextView titleText;
    public TextView metaText;
    public TextView descriptionText;
    public TextView infoText;
    public TextView statusText;
    public ProgressBar progressBar;
    public TextView clearButton;
    public android.widget.ImageView coverImage;
    public TextView websiteButton;
    public TextView ratingText;
    public TextView rateButton;
    public TextView shareButton;
    public TextView reportButton;
    public ApiClient api;

    /**
     * Set when the device reports the leanback feature; makeFocusable acts only when this is true.
     */
    public boolean isTelevision;
    // Handled in the background on the next onResume.
    public GameInfo pendingGame;
    /**
     * Read by refreshDetails to pick the Delete label, in the same way as clearArmed below.
     */
    public boolean deleteArmed;
    // Destructive clicks arm first and run on the next click. The labels change to match.
    public boolean clearArmed;
    public TextView creditsButton;
    public TextView accountButton;
    public TextView joystickButton;
    public TextView searchButton;
    public TextView genreButton;

    /**
     * Game whose details fill the panel, or null before any is chosen, in which case
     * refreshDetails does nothing. refreshList finds it again by id after rebuilding the cards.
     */
    public GameInfo selectedGame;

    /**
     * Visible whenever visibleGames is non-empty and INVISIBLE otherwise, so its layout space
     * stays reserved under the row.
     */
    public LinearLayout detailPanel;

    /**
     * Active downloads keyed by game id; refreshDetails and updateBadge treat the mere presence of
     * a key as "downloading".
     */
    public final HashMap<String, GameDownloader> downloads = new HashMap<>();
    /**
     * Per game id, a two-element array read as {done, total}; the label formats done as a size
     * against game.size, and a total of zero shows 0%.
     */
    public final HashMap<String, long[]> downloadProgress = new HashMap<>();
    /**
     * Same {done, total} shape as downloadProgress; while an entry exists for a downloading game,
     * the panel shows the checking stage instead of the download stage.
     */
    public final HashMap<String, long[]> checkProgress = new HashMap<>();
    /**
     * Details parsed from installed game files, keyed by absolute path plus modification time, so
     * a replaced file gets a new key and is parsed again.
     */
    public final HashMap<String, GameDetails> detailCache = new HashMap<>();
    /**
     * Cache keys whose parse is already queued; HashSet.add returning false keeps a second task
     * from being queued for the same key.
     */
    public final HashSet<String> pendingLoads = new HashSet<>();
    /**
     * Last error text per game id; shown only when that game has no download running.
     */
    public final HashMap<String, String> downloadErrors = new HashMap<>();
    /**
     * Card view per game id for the current row; refreshList clears and refills it, and BACK and
     * focus recovery use it to find the selected card.
     */
    public final HashMap<String, View> gameViews = new HashMap<>();
    public final VirtualGamepad sessionState = new VirtualGamepad();
    /**
     * Rating summaries per game id; with no entry the rating line is blank.
     */
    public final HashMap<String, Rating> ratings = new HashMap<>();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameStore = new RomStore(this);
        isTelevision = getPackageManager().hasSystemFeature("android.software.leanback");
        baseUrl = getIntent().getStringExtra("base");
        if (baseUrl == null) baseUrl = "https://catalog.example/return32/";

        // The "api" extra is passed to ApiClient as it is; only a non-null value is also copied
        // into the static EmulatorState.apiBaseUrl, so a missing extra leaves any earlier static
        // value in place.
        api = new ApiClient(this, getIntent().getStringExtra("api"));
        if (getIntent().getStringExtra("api") != null) EmulatorState.apiBaseUrl = getIntent().getStringExtra("api");
        // Likewise, the "padhost" extra overrides the static PhonePad.padHost only when it is
        // supplied.
        if (getIntent().getStringExtra("padhost") != null)
            PhonePad.padHost = getIntent().getStringExtra("padhost");

        FrameLayout root = new FrameLayout(this);
        // Vertical gradient whose last two stops are the same color, so only the top half shades
        // and the lower half is flat.
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF171433, 0xFF0C0B16, 0xFF0C0B16}));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(Ui.dpToPx(this, 56), Ui.dpToPx(this, 14), Ui.dpToPx(this, 56), Ui.dpToPx(this, 8));
        // Focus scaling needs room around each row.
        content.setClipChildren(false);
        content.setClipToPadding(false);

        scrollView = new android.widget.ScrollView(this);
        // fillViewport stretches the content to at least the screen height.
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setClipChildren(false);
        scrollView.addView(content);
        root.addView(scrollView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        View logoMark = Ui.createLogo(this);
        brand.addView(logoMark);
        TextView tagline = Ui.createTextView(this, 13, 0xFF8F8CB3, Ui.sansTypeface);
        tagline.setText("Pixel art games");
        tagline.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams taglayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        taglayout.topMargin = Ui.dpToPx(this, 3);
        brand.addView(tagline, taglayout);
        // Zero width with weight 1 gives the brand all leftover space, which pushes the buttons to
        // the right end of the header.
        header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        // refreshList rewrites this label, adding the trimmed query after the same glyph when a
        // search is active.
        searchButton = Ui.createButton(this, "\uD83D\uDD0D", false);
        searchButton.setId(View.generateViewId());
        searchButton.setMinWidth(0);
        // The search text shows in the label, so its width is capped.
        searchButton.setSingleLine(true);
        searchButton.setMaxWidth(Ui.dpToPx(this, 220));
        searchButton.setEllipsize(TextUtils.TruncateAt.END);
        searchButton.setContentDescription("Search");
        searchButton.setOnClickListener(new ButtonClickListener(this, 9));
        LinearLayout.LayoutParams ssLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ssLayout.rightMargin = Ui.dpToPx(this, 12);
        header.addView(searchButton, ssLayout);

        genreButton = Ui.createButton(this, "All genres ▾", false);
        genreButton.setId(View.generateViewId());
        genreButton.setMinWidth(0);
        genreButton.setSingleLine(true);
        genreButton.setOnClickListener(new ButtonClickListener(this, 3));
        LinearLayout.LayoutParams gaLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        gaLayout.rightMargin = Ui.dpToPx(this, 12);
        header.addView(genreButton, gaLayout);

        joystickButton = Ui.createButton(this, "Phone joystick", false);
        joystickButton.setId(View.generateViewId());
        joystickButton.setMinWidth(0);
        joystickButton.setOnClickListener(new ButtonClickListener(this, 4));
        LinearLayout.LayoutParams jsLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        jsLayout.rightMargin = Ui.dpToPx(this, 12);
        header.addView(joystickButton, jsLayout);

        accountButton = Ui.createButton(this, "Sign in", false);
        accountButton.setId(View.generateViewId());
        accountButton.setMinWidth(0);
        accountButton.setOnClickListener(new ButtonClickListener(this, 5));
        LinearLayout.LayoutParams acLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        acLayout.rightMargin = Ui.dpToPx(this, 12);
        header.addView(accountButton, acLayout);

        creditsButton = Ui.createButton(this, "Credits", false);
        creditsButton.setId(View.generateViewId());
        creditsButton.setMinWidth(0);
        creditsButton.setOnClickListener(new ButtonClickListener(this, 6));
        header.addView(creditsButton);

        // Below 1100 dp of width, the header buttons get smaller text and spacing.
        DisplayMetrics hmetrics = getResources().getDisplayMetrics();
        // Width in dp is the pixel width divided by density; for example, 1920 px at density 2.0
        // is 960 dp, below 1100, so the compact style applies.
        if (hmetrics.widthPixels / hmetrics.density < 1100f) {
            TextView[] headerButtons = {searchButton, genreButton, joystickButton, accountButton, creditsButton};
            for (TextView hb : headerButtons) {
                hb.setTextSize(14);
                hb.setPadding(Ui.dpToPx(this, 14), Ui.dpToPx(this, 8), Ui.dpToPx(this, 14), Ui.dpToPx(this, 8));
                // Credits is added last and without its own params, so it has no right margin to
                // shrink.
                if (hb != creditsButton)
                    ((LinearLayout.LayoutParams) hb.getLayoutParams()).rightMargin = Ui.dpToPx(this, 8);
            }
        }

        // Keep the brand column at least as wide as the logo.
        brand.setMinimumWidth(logoMark.getLayoutParams().width);

        content.addView(header);

        // Status line, hidden until showMessage or the startup notice below makes it visible.
        messageText = Ui.createTextView(this, 14, 0xFFFFB35C, Ui.sansTypeface);
        messageText.setVisibility(View.GONE);
        LinearLayout.LayoutParams msglp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        msglp.topMargin = Ui.dpToPx(this, 10);
        content.addView(messageText, msglp);

        // refreshList shows this only when the catalog has games but none of them pass the
        // filters.
        emptyText = Ui.createTextView(this, 15, 0xFF8F8CB3, Ui.sansTypeface);
        emptyText.setVisibility(View.GONE);
        LinearLayout.LayoutParams emplp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        emplp.topMargin = Ui.dpToPx(this, 24);
        emplp.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(emptyText, emplp);

        HorizontalScrollView row = new HorizontalScrollView(this);
        row.setHorizontalScrollBarEnabled(false);
        row.setClipToPadding(false);
        // Let a focused card's scale draw past the row's bounds.
        row.setClipChildren(false);
        row.setPadding(Ui.dpToPx(this, 12), Ui.dpToPx(this, 8), Ui.dpToPx(this, 12), Ui.dpToPx(this, 8));
        // fillViewport makes gameRow at least as wide as the scroll view, so CENTER_HORIZONTAL can
        // center a row that is shorter than the screen.
        row.setFillViewport(true);
        gameRow = new LinearLayout(this);
        gameRow.setClipChildren(false);
        gameRow.setGravity(Gravity.CENTER_HORIZONTAL);
        row.addView(gameRow, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout.LayoutParams rowlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowlp.topMargin = 0;
        content.addView(row, rowlp);

        detailPanel = new LinearLayout(this);
        detailPanel.setVisibility(View.INVISIBLE);
        detailPanel.setBackground(Ui.createRoundedRect(this, 0xCC17152B, 0, 0, 14));
        detailPanel.setPadding(Ui.dpToPx(this, 22), Ui.dpToPx(this, 11), Ui.dpToPx(this, 22), Ui.dpToPx(this, 12));

        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setClipChildren(false);
        titleText = Ui.createTextView(this, 22, 0xFFECEAFF, Ui.sansMediumTypeface);
        metaText = Ui.createTextView(this, 13, 0xFF8F8CB3, Ui.sansTypeface);
        // Keep the meta line to a single line.
        metaText.setSingleLine(true);
        metaText.setEllipsize(TextUtils.TruncateAt.END);
        metaText.setLetterSpacing(0.03f);
        descriptionText = Ui.createTextView(this, 14, 0xFFECEAFF, Ui.sansTypeface);
        descriptionText.setLineSpacing(0, 1.1f);
        // The description is limited to three lines and ends in an ellipsis.
        descriptionText.setMaxLines(3);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        infoText = Ui.createTextView(this, 13, 0xFF8F8CB3, Ui.sansTypeface);
        statusText = Ui.createTextView(this, 14, 0xFF59D3A8, Ui.sansMediumTypeface);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives the bar steps of a tenth of a percent; refreshDetails scales
        // done/total by 1000 for the bar and by 100 for the percent label.
        progressBar.setMax(1000);
        // Two layers: a dark track and a lighter fill that ClipDrawable clips horizontally from
        // the start edge. The ids below tell ProgressBar which layer is the background and which
        // follows the progress level.
        LayerDrawable progressLayers = new LayerDrawable(new Drawable[]{
                Ui.createRoundedRect(this, 0xFF2A2848, 0, 0, 3),
                new ClipDrawable(Ui.createRoundedRect(this, 0xFF8F86FF, 0, 0, 3), Gravity.START, ClipDrawable.HORIZONTAL)
        });
        progressLayers.setId(0, android.R.id.background);
        progressLayers.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(progressLayers);

        LinearLayout titlerow = new LinearLayout(this);
        titlerow.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titlerow.addView(titleText, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ratingText = Ui.createTextView(this, 14, 0xFF8F8CB3, Ui.sansTypeface);
        // marginlp puts a 16 dp gap between the title and the rating.
        titlerow.addView(ratingText, marginlp(16, 0));

        details.addView(titlerow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        details.addView(metaText, marginlp(0, 2));
        details.addView(descriptionText, marginlp(0, 5));
        details.addView(infoText, marginlp(0, 4));
        details.addView(statusText, marginlp(0, 5));
        LinearLayout.LayoutParams proglp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dpToPx(this, 6));
        details.addView(progressBar, proglp);
        ((LinearLayout.LayoutParams) progressBar.getLayoutParams()).topMargin = Ui.dpToPx(this, 4);

        LinearLayout actions = new LinearLayout(this);
        // Focused buttons scale up, so the row must not clip them.
        actions.setClipChildren(false);
        actionButton = Ui.createButton(this, "Download", true);
        deleteButton = Ui.createButton(this, "Delete", false);
        // Focus links need distinct IDs.
        actionButton.setId(View.generateViewId());
        deleteButton.setId(View.generateViewId());
        // A focus link that points at the view itself stops D-pad focus from leaving in that
        // direction: Left from the action button and Down from both buttons stay put. Right from
        // Delete is rewired later by refreshDetails.
        actionButton.setNextFocusLeftId(actionButton.getId());
        deleteButton.setNextFocusRightId(deleteButton.getId());
        actionButton.setNextFocusDownId(actionButton.getId());
        deleteButton.setNextFocusDownId(deleteButton.getId());
        actionButton.setOnClickListener(new ButtonClickListener(this, 7));
        deleteButton.setOnClickListener(new ButtonClickListener(this, 8));
        Ui.applyFocusHighlight(actionButton);
        makeFocusable(actionButton);
        makeFocusable(deleteButton);
        makeFocusable(creditsButton);
        makeFocusable(accountButton);
        makeFocusable(joystickButton);
        makeFocusable(searchButton);
        makeFocusable(genreButton);
        searchButton.setOnFocusChangeListener(new FocusChangeListener(this, 0));
        genreButton.setOnFocusChangeListener(new FocusChangeListener(this, 1));
        joystickButton.setOnFocusChangeListener(new FocusChangeListener(this, 2));
        accountButton.setOnFocusChangeListener(new FocusChangeListener(this, 3));
        creditsButton.setOnFocusChangeListener(new FocusChangeListener(this, 4));
        Ui.applyFocusHighlight(deleteButton);
        deleteButton.setMinWidth(0);
        actions.addView(actionButton);
        LinearLayout.LayoutParams dellp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        dellp.leftMargin = Ui.dpToPx(this, 14);
        actions.addView(deleteButton, dellp);

        clearButton = Ui.createButton(this, "Clear card", false);
        clearButton.setId(View.generateViewId());
        clearButton.setMinWidth(0);
        // Down stays on the button, as it does for the other buttons in the action row.
        clearButton.setNextFocusDownId(clearButton.getId());
        clearButton.setOnClickListener(new ButtonClickListener(this, 10));
        Ui.applyFocusHighlight(clearButton);
        makeFocusable(clearButton);
        LinearLayout.LayoutParams cllp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        cllp.leftMargin = Ui.dpToPx(this, 14);
        actions.addView(clearButton, cllp);

        websiteButton = Ui.createButton(this, "Website", false);
        websiteButton.setMinWidth(0);
        websiteButton.setId(View.generateViewId());
        websiteButton.setNextFocusDownId(websiteButton.getId());
        websiteButton.setOnClickListener(new ButtonClickListener(this, 11));
        Ui.applyFocusHighlight(websiteButton);
        makeFocusable(websiteButton);
        LinearLayout.LayoutParams wblp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        wblp.leftMargin = Ui.dpToPx(this, 14);
        actions.addView(websiteButton, wblp);
        details.addView(actions, marginlp(0, 8));

        detailPanel.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        LinearLayout detailMedia = new LinearLayout(this);
        detailMedia.setOrientation(LinearLayout.VERTICAL);
        detailMedia.setClipChildren(false);
        coverImage = new android.widget.ImageView(this);
        coverImage.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        coverImage.setBackground(Ui.createRoundedRect(this, 0xFF000000, 0, 0, 8));
        coverImage.setClipToOutline(true);
        // CENTER_CROP fills the 232 by 130 box, and clipToOutline trims the picture to the rounded
        // background.
        detailMedia.addView(coverImage, new LinearLayout.LayoutParams(Ui.dpToPx(this, 232), Ui.dpToPx(this, 130)));

        LinearLayout reviewRow = new LinearLayout(this);
        reviewRow.setClipChildren(false);
        // addActionButton gives each of the three review buttons weight 1, so they share
        // reviewRow's width equally.
        rateButton = addActionButton(reviewRow, "★ Rate", new ButtonClickListener(this, 0));
        shareButton = addActionButton(reviewRow, "Share", new ButtonClickListener(this, 1));
        reportButton = addActionButton(reviewRow, "Report", new ButtonClickListener(this, 2));
        // Left from Rate goes to the action button for now; refreshDetails later points it at
        // Website instead, and Right from Report stays on Report.
        rateButton.setNextFocusLeftId(actionButton.getId());
        reportButton.setNextFocusRightId(reportButton.getId());
        LinearLayout.LayoutParams rrlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rrlp.topMargin = Ui.dpToPx(this, 8);
        detailMedia.addView(reviewRow, rrlp);

        // The media column is fixed at the cover's width, so the review row below it lines up with
        // the picture.
        LinearLayout.LayoutParams medialp = new LinearLayout.LayoutParams(Ui.dpToPx(this, 232), WRAP_CONTENT);
        medialp.leftMargin = Ui.dpToPx(this, 24);
        detailPanel.addView(detailMedia, medialp);

        content.addView(detailPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        TextView hint = Ui.createTextView(this, 12, 0xFF8F8CB3, Ui.sansTypeface);
        hint.setText("◀ ▶  choose a game     ▼  options     OK  select     BACK  return");
        hint.setLetterSpacing(0.05f);
        LinearLayout.LayoutParams hintlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        hintlp.topMargin = Ui.dpToPx(this, 6);
        content.addView(hint, hintlp);

        setContentView(root);

        // Show the cached catalog while the network copy loads.
        try {
            // A missing cache is skipped. Any read or parse failure is swallowed and leaves
            // allGames as it was, and the network load below is queued either way.
            if (new java.io.File(getFilesDir(), "catalog.json").exists()) {
                String cached;
                try (java.io.InputStream in = new java.io.FileInputStream(new java.io.File(getFilesDir(), "catalog.json"))) {
                    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                    byte[] chunk = new byte[16384];
                    int read;
                    while ((read = in.read(chunk)) > 0) bos.write(chunk, 0, read);
                    cached = bos.toString("UTF-8");
                }
                allGames = GameInfo.parseGames(cached, baseUrl);
                refreshList();
            }
        } catch (Exception ignored) {}
        // Shown even when a cached list is already on screen, and before the background task is
        // queued.
        messageText.setText("Looking for new games…");
        messageText.setTextColor(0xFF8F8CB3);
        messageText.setVisibility(View.VISIBLE);
        runInBackground(new ActivityTask(this, 2));

        // Controls hint on a fresh start, unless it was hidden or a real gamepad is connected.
        if (savedInstanceState == null) {
            // The hint's hidden flag lives in its own controls_hint preferences file.
            android.content.SharedPreferences prefs = getSharedPreferences("controls_hint", MODE_PRIVATE);
            if (!prefs.getBoolean("hidden", false)) {
                boolean hasPad = false;
                // Scans every input device for a physical gamepad; the first match is enough to
                // skip the hint.
                for (int did : android.view.InputDevice.getDeviceIds()) {
                    android.view.InputDevice dev = android.view.InputDevice.getDevice(did);
                    // Virtual devices, and any device whose name contains "remote", are skipped,
                    // so a TV remote does not count as a gamepad.
                    if (dev == null || dev.isVirtual()) continue;
                    if (dev.getName().toLowerCase().contains("remote")) continue;
                    int src = dev.getSources();
                    // Each mask is compared with the whole source constant rather than tested for
                    // being non-zero, because SOURCE_GAMEPAD and SOURCE_JOYSTICK include class
                    // bits that other sources such as keyboards share.
                    boolean isPad = (src & android.view.InputDevice.SOURCE_GAMEPAD) == android.view.InputDevice.SOURCE_GAMEPAD
                            || (src & android.view.InputDevice.SOURCE_JOYSTICK) == android.view.InputDevice.SOURCE_JOYSTICK;
                    // A real controller has stick axes and an A button.
                    boolean genuine = dev.getMotionRange(android.view.MotionEvent.AXIS_X,
                            android.view.InputDevice.SOURCE_JOYSTICK) != null
                            && dev.getMotionRange(android.view.MotionEvent.AXIS_Y,
                            android.view.InputDevice.SOURCE_JOYSTICK) != null;
                    // hasKeys returns one boolean for each keycode asked about, so [0] is the
                    // answer for BUTTON_A.
                    if (isPad && genuine && dev.hasKeys(android.view.KeyEvent.KEYCODE_BUTTON_A)[0]) {
                        hasPad = true;
                        break;
                    }
                }
                // Posting to the decor view runs the task on the main thread once the view is
                // attached, after onCreate has returned.
                if (!hasPad) getWindow().getDecorView().post(new ActivityTask(this, 0));
            }
        }
        runInBackground(new ActivityTask(this, 1));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Cancel running downloads before the executor is shut down.
        for (GameDownloader dl : downloads.values()) dl.cancelled = true;
        executor.shutdownNow();
    }

    @Override
    public final void onPause() {
        // The window leaves PhonePad.immersiveWindows while paused, and onResume calls
        // applyImmersive on it again.
        super.onPause();
        PhonePad.immersiveWindows.remove(getWindow());
    }

    @Override
    public final void onResume() {
        super.onResume();
        JSONObject profile = AuthHelper.loadProfile(this);
        String menuLabel = "Sign in";
        if (profile != null) {
            // Uses the name, or the nickname when there is no name key, trims it, keeps the first
            // space-separated word and cuts it at any @. For example, "Ana Maria" gives "Ana". A
            // word longer than 14 characters shows its first 13 plus an ellipsis, and an empty
            // result shows Account.
            String first = profile.optString("name", profile.optString("nickname", "")).trim().split(" ")[0].split("@", -1)[0];
            menuLabel = first.length() == 0 ? "Account" : (first.length() > 14 ? first.substring(0, 13) + "…" : first);
        }
        accountButton.setText(menuLabel);

        refreshDetails();
        runInBackground(new ActivityTask(this, 3));
        // pendingGame is cleared before its task is queued, so a repeated onResume does not hand
        // the same game over twice.
        if (pendingGame != null) {
            GameInfo g = pendingGame;
            pendingGame = null;
            runInBackground(new ReviewTask(this, g, 0));
        }
        PhonePad.applyImmersive(getWindow());
        runInBackground(new ActivityTask(this, 7));
    }

    // True when one of the detail panel's buttons has focus.
    public final boolean hasDetailFocus() {
        return actionButton.hasFocus() || deleteButton.hasFocus() || clearButton.hasFocus()
                    || websiteButton.hasFocus() || rateButton.hasFocus()
                    || shareButton.hasFocus() || reportButton.hasFocus();
    }

    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // BACK from the detail panel returns focus to the selected game's card.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && event.getAction() == android.view.KeyEvent.ACTION_UP && hasDetailFocus()) {
            // With no card for the selection, BACK is still consumed and focus stays where it is.
            if (selectedGame != null && gameViews.get(selectedGame.id) != null)
                gameViews.get(selectedGame.id).requestFocus();
            return true;
        }
        // The matching ACTION_DOWN is consumed as well, so a BACK press from the panel never
        // reaches the framework and the activity stays open.
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK && hasDetailFocus()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public final void runInBackground(Runnable r) {
        // The executor rejects work once onDestroy has shut it down.
        if (!executor.isShutdown()) executor.execute(r);
    }

    // On TV, views stay focusable in touch mode.
    public final void makeFocusable(View v) {
        if (isTelevision) v.setFocusableInTouchMode(true);
    }

    // Wrap-content params with left and top margins in dp.
    public final LinearLayout.LayoutParams marginlp(int left, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Each margin goes through Ui.dpToPx separately; the width and height stay WRAP_CONTENT.
        lp.leftMargin = Ui.dpToPx(this, left);
        lp.topMargin = Ui.dpToPx(this, top);
        return lp;
    }

    // Appends a non-empty part, separated by a middle dot.
    public static void appendPart(StringBuilder builder, String part) {
        if (!GameDetails.hasText(part)) {
            return;
        }
        // For example, appending "Ada" and then "Puzzle" gives "Ada  ·  Puzzle"; a part that
        // hasText rejects adds nothing, not even a separator.
        if (builder.length() > 0) {
            builder.append("  \u00b7  ");
        }
        builder.append(part);
    }

    /**
     * Fetches a URL into memory with a 10 s connect timeout and a 15 s read timeout, bypassing
     * caches. Any status other than 200 throws an IOException naming the code, and the finally
     * block disconnects on every path.
     */
    public static byte[] downloadBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] chunk = new byte[16384];
                int read;
                while ((read = in.read(chunk)) > 0) bos.write(chunk, 0, read);
                return bos.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    // Distinct non-empty genres, sorted case-insensitively.
    public static ArrayList<String> collectGenres(ArrayList<GameInfo> games) {
        // The case-insensitive TreeSet also merges entries that differ only in case: "Puzzle" and
        // "puzzle" collapse into whichever comes first in the list.
        TreeSet<String> genres = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (GameInfo game : games) {
            String genre = game.genre;
            if (genre != null && !genre.isEmpty()) {
                genres.add(game.genre);
            }
        }
        return new ArrayList<>(genres);
    }

    // A 512x512 black-on-white QR code, or null if it cannot be encoded.
    public static Bitmap createQrCode(String text) {
        try {
            HashMap<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 2);
            // A margin hint of 2 sets the quiet zone in modules; the writer returns a 512 by 512
            // matrix, which the loop reads cell by cell.
            BitMatrix grid = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 512, 512, hints);
            // 262144 is 512 times 512, one ARGB int per pixel, filled row by row at index y*512+x.
            int[] pixels = new int[262144];
            for (int y = 0; y < 512; y++) {
                for (int x = 0; x < 512; x++) {
                    pixels[y * 512 + x] = grid.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            return null;
        }
    }

    // The game's page on the catalog site, for Website and Share.
    public final String gamePageUrl(GameInfo game) {
        // Plain concatenation, so baseUrl needs a trailing slash; a base of "B/" and id "tetra"
        // give "B/games/tetra.html".
        return baseUrl + "games/" + game.id + ".html";
    }

    // Rebuilds the game row from the catalog, the genre filter and the search text.
    public final void refreshList() {
        View firstCard = null;
        // Dropping a genre that no longer exists in the catalog keeps the filter from hiding every
        // card.
        if (genreFilter != null && !collectGenres(allGames).contains(genreFilter)) {
            genreFilter = null;
        }
        String query = searchQuery.trim();
        // The query and each game's text are folded in the same way: NFD splits accents into
        // combining marks, \p{M} removes them and ROOT lowercasing avoids locale rules, so "Café"
        // matches "cafe".
        String normalizedQuery = Normalizer.normalize(query, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        ArrayList<GameInfo> matches = new ArrayList<>();
        for (GameInfo game : allGames) {
            if (genreFilter != null && !genreFilter.equals(game.genre)) {
                continue;
            }
            if (!normalizedQuery.isEmpty()) {
                // Title, description, author and genre are searched as one joined string.
                String haystack = game.title + " " + game.description + " " + game.author + " " + game.genre;
                String folded = Normalizer.normalize(haystack, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                        .toLowerCase(Locale.ROOT);
                // Every word of the query must appear.
                boolean allFound = true;
                // The query was trimmed, so the split yields no empty word. For example, "space
                // blast" needs both words somewhere in the text, in any order, even inside longer
                // words.
                for (String word : normalizedQuery.split("\\s+")) {
                    allFound &= folded.contains(word);
                }
                if (!allFound) {
                    continue;
                }
            }
            matches.add(game);
        }
        genreButton.setText((genreFilter == null ? "All genres" : genreFilter).concat(" \u25be"));
        genreButton.setTextColor(genreFilter != null ? 0xFF8F86FF : 0xFFECEAFF);
        searchButton.setText(searchQuery.trim().isEmpty() ? "\ud83d\udd0d" : "\ud83d\udd0d " + searchQuery.trim());
        searchButton.setTextColor(searchQuery.trim().isEmpty() ? 0xFFECEAFF : 0xFF8F86FF);
        // The note appears only when the catalog itself is non-empty, so a first launch with
        // nothing loaded shows no empty message.
        emptyText.setVisibility(matches.isEmpty() && !allGames.isEmpty() ? View.VISIBLE : View.GONE);
        emptyText.setText(searchQuery.trim().isEmpty() ? "No " + genreFilter + " games yet."
                : "No games match \u201c" + searchQuery.trim() + "\u201d"
                + (genreFilter != null ? " in " + genreFilter : "") + ".");
        // The selection is remembered by id before the cards are recreated, so the same game's new
        // card can be picked below.
        String selectedId = selectedGame != null ? selectedGame.id : null;
        visibleGames = matches;
        // The old cards and gameViews are cleared together, which keeps the map in step with the
        // row.
        gameRow.removeAllViews();
        gameViews.clear();
        View selectedCard = null;
        for (GameInfo game : visibleGames) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setFocusable(true);
            card.setClickable(true);
            makeFocusable(card);
            card.setPadding(Ui.dpToPx(this, 5), Ui.dpToPx(this, 5), Ui.dpToPx(this, 5), Ui.dpToPx(this, 8));
            card.setBackground(Ui.createSelector(this, 0, 0xFF221F45, 12));
            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(Ui.createRoundedRect(this, 0xFF000000, 0, 0, 8));
            thumb.setClipToOutline(true);
            card.addView(thumb, new LinearLayout.LayoutParams(Ui.dpToPx(this, 177), Ui.dpToPx(this, 100)));
            loadImage(game.coverUrl, thumb);
            TextView name = Ui.createTextView(this, 13, 0xFFECEAFF, Ui.sansMediumTypeface);
            name.setText(game.title);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            name.setMaxWidth(Ui.dpToPx(this, 170));
            TextView badge = Ui.createTextView(this, 11, 0xFF8F8CB3, Ui.sansTypeface);
            // The tag lets refreshDetails find this label again with findViewWithTag.
            badge.setTag("badge");
            LinearLayout.LayoutParams namelp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            namelp.topMargin = Ui.dpToPx(this, 5);
            namelp.leftMargin = Ui.dpToPx(this, 4);
            card.addView(name, namelp);
            LinearLayout.LayoutParams badgelp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            badgelp.leftMargin = Ui.dpToPx(this, 4);
            card.addView(badge, badgelp);
            updateBadge(game, badge);
            card.setOnFocusChangeListener(new CardFocusListener(this, game));
            card.setOnClickListener(new ClickDelegate(this, game, 1));
            gameViews.put(game.id, card);
            LinearLayout.LayoutParams cardlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cardlp.leftMargin = Ui.dpToPx(this, 8);
            cardlp.rightMargin = Ui.dpToPx(this, 8);
            gameRow.addView(card, cardlp);
            if (firstCard == null) {
                firstCard = card;
            }
            if (game.id.equals(selectedId)) {
                selectedCard = card;
            }
        }
        detailPanel.setVisibility(visibleGames.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        // Each rebuild gives every card a fresh ID, which the focus links in the next loop refer
        // to.
        for (int index = 0; index < gameRow.getChildCount(); index++) {
            gameRow.getChildAt(index).setId(View.generateViewId());
        }
        // The row's ends hold focus; down goes to the action button, up to the header.
        for (int index = 0; index < gameRow.getChildCount(); index++) {
            View child = gameRow.getChildAt(index);
            if (index == 0) {
                child.setNextFocusLeftId(child.getId());
            }
            if (index == gameRow.getChildCount() - 1) {
                child.setNextFocusRightId(child.getId());
            }
            child.setNextFocusDownId(actionButton.getId());
            child.setNextFocusUpId(creditsButton.getId());
        }
        // The previously selected card, if it survived the filters, replaces the first card as the
        // target of the posted ViewTask.
        if (selectedCard != null) {
            firstCard = selectedCard;
        }
        if (firstCard != null) {
            firstCard.post(new ViewTask(firstCard, 3));
        }
    }

    public final StyledDialogBuilder newDialog() {
        // Every dialog here uses StyledDialogBuilder with the device default alert theme.
        return new StyledDialogBuilder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    // Loads an image into the view, cached under files/images by URL hash.
    public final void loadImage(String url, ImageView view) {
        // The view is tagged with its URL before the background load; refreshDetails clears
        // coverImage's tag when it shows artwork from the game file directly.
        view.setTag(url);
        File dir = new File(getFilesDir(), "images");
        dir.mkdirs();
        // The file name is the URL's hashCode in hex, so the same URL always maps to the same
        // file; for example, a hash of 255 gives ff.png.
        File file = new File(dir, Integer.toHexString(url.hashCode()) + ".png");
        runInBackground(new CatalogTask(this, file, url, view, 0));
    }

    // Updates the detail panel for the selected game.
    public final void refreshDetails() {
        GameInfo game = selectedGame;
        // With nothing selected, the panel keeps whatever it last showed.
        if (game == null) {
            return;
        }
        View card = gameViews.get(game.id);
        if (card != null) {
            updateBadge(game, (TextView) card.findViewWithTag("badge"));
        }
        boolean downloading = downloads.containsKey(game.id);
        boolean installed = gameStore.isInstalled(game);
        GameDetails gameDetails;
        // Details come from the game file only when the game is installed and not downloading;
        // otherwise the catalog fields fill the panel.
        if (installed && !downloading) {
            File file = gameStore.gameFile(game);
            // Details read from the game file are cached by path and modification time.
            String key = file.getAbsolutePath() + ":" + file.lastModified();
            if (detailCache.containsKey(key)) {
                gameDetails = detailCache.get(key);
            } else {
                // On a cache miss, this pass draws from catalog data while a CatalogTask parses
                // the file in the background, and pendingLoads keeps repeated refreshes from
                // queuing it twice.
                if (pendingLoads.add(key)) {
                    runInBackground(new CatalogTask(this, file, key, game, 1));
                }
                gameDetails = null;
            }
        } else {
            gameDetails = null;
        }
        if (gameDetails != null) {
            titleText.setText(GameDetails.hasText(gameDetails.title) ? gameDetails.title : game.title);
            StringBuilder meta = new StringBuilder();
            appendPart(meta, GameDetails.hasText(gameDetails.author) ? gameDetails.author : game.author);
            appendPart(meta, gameDetails.releaseDate);
            appendPart(meta, GameDetails.hasText(gameDetails.version) ? "v" + gameDetails.version : null);
            appendPart(meta, gameDetails.category);
            appendPart(meta, gameDetails.license);
            metaText.setText(meta);
            descriptionText.setText(GameDetails.hasText(gameDetails.description) ? gameDetails.description : game.description);
            infoText.setText(game.getControlsText());
            if (gameDetails.artwork != null) {
                coverImage.setTag(null);
                coverImage.setImageBitmap(gameDetails.artwork);
            } else {
                // The second screenshot is preferred for the large image, with the cover as the
                // fallback when there are fewer than two screenshots.
                loadImage(game.screenshots.size() > 1 ? game.screenshots.get(1) : game.coverUrl, coverImage);
            }
        } else {
            titleText.setText(game.title);
            metaText.setText(game.author + "  \u00b7  " + game.year + "  \u00b7  " + game.genre + "  \u00b7  v" + game.version);
            descriptionText.setText(game.description);
            infoText.setText(game.getControlsText());
            loadImage(game.screenshots.size() > 1 ? game.screenshots.get(1) : game.coverUrl, coverImage);
        }
        boolean hasUpdate = gameStore.hasUpdate(game);
        long[] progress = downloadProgress.get(game.id);
        progressBar.setVisibility(downloading ? View.VISIBLE : View.GONE);
        long[] check = checkProgress.get(game.id);
        // The status takes the first case that holds, in this order: checking, downloading,
        // failed, update available, installed, not installed. A game with a stored error and an
        // update therefore shows the error.
        if (downloading && check != null) {
            long total = check[1];
            // For example, 300 of 1200 done gives 25% and a bar value of 250 out of 1000; a total
            // of zero shows 0 instead of dividing by zero.
            int percent = total > 0L ? (int) (check[0] * 100L / total) : 0;
            progressBar.setProgress(total > 0L ? (int) (check[0] * 1000L / total) : 0);
            statusText.setText("Checking the game\u2026 " + percent + "%");
            statusText.setTextColor(0xFF8F86FF);
            actionButton.setText("Cancel");
        } else if (downloading) {
            // The long multiplication keeps large byte counts from overflowing before the
            // division, and a missing progress entry reads as 0%.
            int percent = progress != null && progress[1] > 0L ? (int) (progress[0] * 100L / progress[1]) : 0;
            progressBar.setProgress(progress != null && progress[1] > 0L ? (int) (progress[0] * 1000L / progress[1]) : 0);
            statusText.setText("Downloading\u2026 " + percent + "%  (" + GameInfo.formatSize(progress != null ? progress[0] : 0L)
                    + " of " + GameInfo.formatSize(game.size) + ")");
            statusText.setTextColor(0xFF8F86FF);
            actionButton.setText("Cancel");
        } else if (downloadErrors.containsKey(game.id)) {
            statusText.setText("Download failed: " + downloadErrors.get(game.id));
            statusText.setTextColor(0xFFFF7A7A);
            // A failed update on a game that is still installed offers Play instead of Retry.
            actionButton.setText(!installed ? "Retry" : "Play");
        } else if (hasUpdate) {
            statusText.setText("A new version of this game is available.");
            statusText.setTextColor(0xFFFFB35C);
            actionButton.setText("Update");
        } else if (installed) {
            String saveNote;
            // No note without save data. With save data, the note reads synced only when signed in
            // and the first field of the sync info equals the hash of the current save file;
            // otherwise it reads saved.
            if (!EmulatorState.hasSaveData(this, game)) {
                saveNote = "";
            } else if (AuthHelper.loadProfile(this) != null) {
                String[] cloudSave = EmulatorState.readSyncInfo(this, game);
                if (cloudSave != null && cloudSave[0].equals(EmulatorState.hashFile(EmulatorState.getSaveFile(this, game)))) {
                    saveNote = "  \u00b7  Memory card synced";
                } else {
                    saveNote = "  \u00b7  Memory card saved";
                }
            } else {
                saveNote = "  \u00b7  Memory card saved";
            }
            statusText.setText("Downloaded. Plays offline.".concat(saveNote));
            statusText.setTextColor(0xFF59D3A8);
            actionButton.setText("Play");
        } else {
            statusText.setText("Download " + GameInfo.formatSize(game.size) + " once, then play offline.");
            statusText.setTextColor(0xFF8F8CB3);
            actionButton.setText("Download  \u00b7  ".concat(GameInfo.formatSize(game.size)));
        }
        boolean canDelete = installed && !downloading;
        deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        // Both labels follow the armed flags on every refresh, so resetting a flag and refreshing
        // brings back the plain text.
        deleteButton.setText(deleteArmed ? "Delete? OK to confirm" : "Delete");
        boolean canClear = EmulatorState.hasSaveData(this, game) && !downloading;
        clearButton.setVisibility(canClear ? View.VISIBLE : View.GONE);
        clearButton.setText(clearArmed ? "Clear? OK to confirm" : "Clear card");
        // Chain left/right focus through the visible buttons only.
        View previous = actionButton;
        View[] chain = {deleteButton, clearButton, websiteButton};
        for (View next : chain) {
            if (next.getVisibility() == View.VISIBLE) {
                previous.setNextFocusRightId(next.getId());
                next.setNextFocusLeftId(previous.getId());
                previous = next;
            }
        }
        // Whichever button ends the visible chain links Right to itself.
        previous.setNextFocusRightId(previous.getId());
        Rating rating = ratings.get(game.id);
        if (rating == null) {
            ratingText.setText("");
        } else if (rating.ratingCount == 0) {
            ratingText.setText("No ratings yet");
            ratingText.setTextColor(0xFF8F8CB3);
        } else {
            // The average is rounded to whole stars; 3.6 with 12 ratings gives four gold stars,
            // one dim star and "  3.6  (12)". Locale.ROOT keeps the decimal point a dot.
            int stars = (int) Math.round(rating.average);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("\u2605\u2605\u2605\u2605\u2605".substring(0, stars), new ForegroundColorSpan(0xFFFFB35C), 0);
            builder.append("\u2605\u2605\u2605\u2605\u2605".substring(stars), new ForegroundColorSpan(0xFF3A3760), 0);
            builder.append(String.format(Locale.ROOT, "  %.1f  (%d)", rating.average, rating.ratingCount));
            ratingText.setText(builder);
            ratingText.setTextColor(0xFF8F8CB3);
        }
        // Shows the user's own rating once it is above zero, for example "Yours ★4".
        rateButton.setText(rating != null && rating.myRating > 0 ? "Yours \u2605" + rating.myRating : "\u2605 Rate");
        // These links are set after the chain loop above and keep its row, Clear included; only
        // website's right link, to rate, replaces what the loop set.
        actionButton.setNextFocusRightId((canDelete ? deleteButton : canClear ? clearButton : websiteButton).getId());
        deleteButton.setNextFocusRightId((canClear ? clearButton : websiteButton).getId());
        websiteButton.setNextFocusLeftId((canClear ? clearButton : canDelete ? deleteButton : actionButton).getId());
        websiteButton.setNextFocusRightId(rateButton.getId());
        rateButton.setNextFocusLeftId(websiteButton.getId());
        // Up from every panel button, and Down from every header button, lead to the selected
        // card; when the selection has no card, these links keep their previous targets.
        if (card != null) {
            View[] detailButtons = {actionButton, deleteButton, clearButton, websiteButton, rateButton, shareButton, reportButton};
            for (View button : detailButtons) {
                button.setNextFocusUpId(card.getId());
            }
            creditsButton.setNextFocusDownId(card.getId());
            searchButton.setNextFocusDownId(card.getId());
            genreButton.setNextFocusDownId(card.getId());
            accountButton.setNextFocusDownId(card.getId());
            joystickButton.setNextFocusDownId(card.getId());
        }
    }

    // Shows a message line; it is cleared after six seconds.
    public final void showMessage(String text, int color) {
        messageText.setText(text);
        messageText.setTextColor(color);
        messageText.setVisibility(View.VISIBLE);
        mainHandler.postDelayed(new TextTask(this, text, 4), 6000L);
    }

    /**
     * Adds a compact, equal-width button to row: zero width with weight 1 splits the row evenly,
     * an 8 dp gap comes before every button but the first, and Down links to itself.
     */
    public final TextView addActionButton(LinearLayout row, String label, View.OnClickListener listener) {
        TextView button = Ui.createButton(this, label, false);
        button.setId(View.generateViewId());
        button.setMinWidth(0);
        // TextView.setMinWidth and View.setMinimumWidth are separate minimums, so both are zeroed
        // to let the button shrink to its label.
        button.setMinimumWidth(0);
        button.setTextSize(14);
        button.setPadding(Ui.dpToPx(this, 12), button.getPaddingTop(), Ui.dpToPx(this, 12), button.getPaddingBottom());
        button.setGravity(Gravity.CENTER);
        button.setSingleLine(true);
        button.setNextFocusDownId(button.getId());
        button.setOnClickListener(listener);
        Ui.applyFocusHighlight(button);
        makeFocusable(button);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        if (row.getChildCount() > 0) {
            lp.leftMargin = Ui.dpToPx(this, 8);
        }
        row.addView(button, lp);
        return button;
    }

    // Returns true when signed in; otherwise offers sign-in and returns false.
    public final boolean requireSignIn(String action) {
        if (AuthHelper.loadProfile(this) != null) {
            return true;
        }
        // The dialog is shown and false is returned right away, without waiting for the user's
        // choice; sign-in starts only from the dialog's positive button.
        newDialog().setTitle("Sign in to ".concat(action))
                .setMessage("Ratings and reports need a free Return32 account, so that every player counts once. Playing never needs one.")
                .setPositiveButton("Sign in", new DialogClickListener(this, 2)).setNegativeButton("Not now", null).show();
        return false;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && getCurrentFocus() == null) {
            View target = selectedGame != null ? gameViews.get(selectedGame.id) : null;
            if (target == null && gameRow.getChildCount() > 0) {
                target = gameRow.getChildAt(0);
            }
            if (target != null) {
                target.requestFocus();
            }
        }
    }

    /**
     * Follows the same priority as refreshDetails: downloading first, then update available, then
     * installed, and otherwise the download size.
     */
    public final void updateBadge(GameInfo game, TextView badge) {
        if (downloads.containsKey(game.id)) {
            badge.setText("Downloading\u2026");
            badge.setTextColor(0xFF8F86FF);
        } else if (gameStore.hasUpdate(game)) {
            badge.setText("Update available");
            badge.setTextColor(0xFFFFB35C);
        } else if (gameStore.isInstalled(game)) {
            badge.setText("\u25cf Ready to play");
            badge.setTextColor(0xFF59D3A8);
        } else {
            badge.setText(GameInfo.formatSize(game.size));
            badge.setTextColor(0xFF8F8CB3);
        }
    }
}
