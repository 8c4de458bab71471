/*
 * Drives the actions offered on search results. These cover bookmarking and listing bookmarks, the
 * open, copy and share buttons of the options dialog and the pro gate, and the movie dialog's
 * details, poster and button labels. They also cover subtitle download with its cooldown and
 * permission rules, the torrent client referral, the about dialog, and the out-of-date and
 * ref-download links. Helpers find rows by their shown name, read dialog button labels, turn the
 * next started intent into a string that can be compared, and poll with a time limit for work done
 * off the main thread.
 */
package com.j.android.ezt;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import billing.BillingService;
import stubserver.SearchServer;
import unnamed.PrefKeys;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.DIRECTORY_DOWNLOADS;
import static android.os.Environment.getExternalStoragePublicDirectory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultActionsTest extends AppTest {
    /**
     * Row names as the app draws them, dialog tags and expected links; MAGNET is N1's link, whose
     * hash the format fills with 39 zeros and a final 1.
     */
    static final String N1 = "Linux Mint 20.0 Cinnamon x64 ISO", N2 = "Linux Mint 20.1 Cinnamon x64 ISO",
            MOVIE = "Night Train 2024 1080p", STREAM = "Night Train 2024 stream", PRO = "Harbour Lights Remastered 4K",
            OPT = "TAG_TORRENT_OPTION", INSTALL = "TAG_INSTALL_TORRENT_CLIENT", ABOUT = "TAG_ABOUT_DIALOG", STORE = "market://details?id=",
            CLIENT = STORE + "com.example.torrentclient", OWN = STORE + "com.j.android.ezt", SRT = "http://host.example/files/night-train.srt",
            MAGNET = "magnet:?xt=urn:btih:" + String.format("%040d", 1) + "&dn=Linux+Mint+20.0+Cinnamon+x64+ISO";
    /**
     * Button constants and the two bookmark icons, which are compared by the resource each
     * drawable came from.
     */
    static final int POS = AlertDialog.BUTTON_POSITIVE, NEG = AlertDialog.BUTTON_NEGATIVE, NEU = AlertDialog.BUTTON_NEUTRAL,
            ON = R.drawable.ic_bookmark_black_24dp, OFF = R.drawable.ic_bookmark_border_black_24dp;

    void launch(String query) {
        start();
        submit(query);
    }

    View row(int i) {
        return ((ViewGroup) activity.findViewById(R.id.search_results_list)).getChildAt(i);
    }

    View row(String name) {
        // The loop has no bound: a name missing from the shown rows ends in a NullPointerException
        // once getChildAt runs past the last row, never in a false match.
        for (int i = 0; ; i++) {
            if (name.equals(text(row(i), R.id.torrent_name))) {
                return row(i);
            }
        }
    }

    void tap(String name) {
        row(name).performClick();
        idle();
    }

    ImageView bookmark(String name) {
        return row(name).findViewById(R.id.bookmark_button);
    }

    int icon(String name) {
        // Reads the resource the icon was created from, so it can be compared with ON and OFF.
        return shadowOf(bookmark(name).getDrawable()).getCreatedFromResId();
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    // button labels, hidden ones as ""
    static String labels(AlertDialog dialog) {
        String labels = "";
        // Walks POS, NEG and NEU, which are -1, -2 and -3; a hidden button gives "", so a dialog
        // with only "OK" gives "OK|||".
        for (int which = POS; which >= NEU; which--) {
            Button button = dialog.getButton(which);
            labels += (button.isShown() ? button.getText() : "") + "|";
        }
        return labels;
    }

    // an opened link, a chooser's as "ACTION link"
    String opened() {
        Intent intent = nextStarted(), in = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // substring(22) strips "android.intent.action.", so a chooser around a view intent gives
        // "VIEW " plus its data, and one around a send intent gives "SEND " plus its text.
        return in == null ? intent.getDataString() : in.getAction().substring(22) + " "
                + (in.getData() != null ? in.getDataString() : in.getStringExtra(Intent.EXTRA_TEXT));
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 seconds, idling so that posted results land;
        // the test fails if the condition never holds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // MOVIE's subtitle button
    View movie() {
        // Launches anew on every call, so each caller gets the subtitle view of a fresh dialog.
        launch("night train");
        tap(MOVIE);
        return dialog(OPT).findViewById(R.id.movie_subtitles);
    }

    @Test
    public void bookmarkButtonStoresResultListedNewestFirst() {
        start();
        menu(R.id.action_bookmarks);
        // With no bookmarks, the menu shows a snackbar instead of a list.
        assertEquals(activity.getString(R.string.label_bookmark_empty), snackbar());
        submit("linux");
        bookmark(N1).performClick();
        bookmark(N2).performClick();
        assertEquals(ON, icon(N1));
        // Relaunching shows that bookmarks persist and are listed newest first: N2, marked last,
        // is the first row.
        start();
        activity.findViewById(R.id.bookmarks_fab).performClick();
        idle();
        assertEquals(N2, text(row(0), R.id.torrent_name));
        assertEquals(N1, text(row(1), R.id.torrent_name));
        assertEquals(ON, icon(N1));
    }

    @Test
    public void bookmarkTogglesOffAndRowRedrawsUnmarked() {
        launch("linux");
        bookmark(N1).performClick();
        // A second tap unmarks the row; the new search rebinds it and it still shows unmarked, so
        // the storage changed and not just the icon.
        bookmark(N1).performClick();
        assertEquals(OFF, icon(N1));
        submit("linux");
        assertEquals(OFF, icon(N1));
    }

    @Test
    public void optionsOpenCopyShareMagnetProAsksPayment() {
        launch("linux");
        tap(N1);
        // The positive button opens the magnet through a chooser.
        click(OPT, POS);
        assertEquals("VIEW " + MAGNET, opened());
        // A long click and the options button open the same dialog as a plain tap.
        row(N1).performLongClick();
        idle();
        click(OPT, NEG);
        assertEquals(MAGNET, activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Magnet uri has been copied to clipboard.", snackbar());
        row(N1).findViewById(R.id.options_button).performClick();
        idle();
        click(OPT, NEU);
        assertEquals("SEND " + MAGNET, opened());
        submit("harbour");
        // For a free user the pro result opens the payment dialog; once a token is set, the same
        // tap opens the options.
        tap(PRO);
        assertNotNull(dialog("TAG_CHECK_OUT"));
        BillingService.setPurchaseToken("pro-token-1");
        tap(PRO);
        assertNotNull(dialog(OPT));
    }

    @Test
    public void movieDialogShowsInfoPosterAndLabels() throws Exception {
        movie();
        AlertDialog dialog = dialog(OPT);
        View view = dialog.getWindow().getDecorView();
        assertEquals("Night Train", text(view, android.support.v7.appcompat.R.id.alertTitle));
        // The title, rating, info and plot come from the result's movie info.
        assertEquals("8.1", text(view, R.id.movie_rating));
        assertEquals("2024 | 112 min | Drama", text(view, R.id.movie_info));
        assertTrue(text(view, R.id.movie_plot).startsWith("A conductor keeps"));
        ImageView poster = view.findViewById(R.id.movie_poster);
        // The poster arrives from a background thread, so await polls until the posted bitmap is
        // set.
        await(() -> poster.getDrawable() != null);
        assertEquals(8, poster.getDrawable().getIntrinsicWidth());
        assertEquals("Download|Copy magnet|Share magnet|", labels(dialog));
        // A stream result offers only Watch online, with the other buttons hidden.
        tap(STREAM);
        assertEquals("Watch online|||", labels(dialog(OPT)));
    }

    @Test
    public void subtitleDownloadSavesFileRestartsCooldown() throws Exception {
        View subtitles = movie();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A free user gets the payment dialog even with write permission granted.
        subtitles.performClick();
        idle();
        assertNotNull(dialog("TAG_CHECK_OUT"));
        BillingService.setPurchaseToken("pro-token-1");
        // With pro, the tap starts DownloadActivity, which finishes with RESULT_OK once the .srt
        // file is saved under Downloads.
        subtitles.performClick();
        Intent started = nextStarted();
        assertEquals(DownloadActivity.class.getName(), started.getComponent().getClassName());
        Activity downloader = Robolectric.buildActivity(DownloadActivity.class, started).create().get();
        await(downloader::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(downloader).getResultCode());
        // The third line of the saved file holds the first subtitle text.
        assertEquals("The last train leaves at midnight.", Files.readAllLines(
                getExternalStoragePublicDirectory(DIRECTORY_DOWNLOADS).toPath().resolve("night-train.srt")).get(2));
        // Taken after the download ended, so the cooldown cannot have started later than this
        // time.
        long done = System.currentTimeMillis();
        // Returning RESULT_OK starts a 70-second cooldown that outlasts destroying the activity:
        // the next movie() tap only reports the time left.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        movie().performClick();
        idle();
        // Keeps only the digits of the snackbar, which are the seconds left; if 1.2 s passed since
        // done, the check needs left to be at least 68 and below 70.
        int left = Integer.parseInt(snackbar().replaceAll("\\D", ""));
        // the app reads the real clock, not Robolectric's
        assertTrue(left < 70 && left >= (70_000 - System.currentTimeMillis() + done) / 1000);
    }

    @Test
    public void cooldownEndsAt70sOrWithoutPermissionNotOnCancel() {
        BillingService.setPurchaseToken("pro-token-1");
        // The last download is set 70 s ago, so the cooldown is already over when the button is
        // tapped.
        MainApplication.getInstance().getSettings().putLong(PrefKeys.Key.LAST_DOWNLOAD_SUBS, System.currentTimeMillis() - 70_000);
        View subtitles = movie();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        subtitles.performClick();
        Intent started = nextStarted();
        // After a cancelled download, the next tap opens the subtitle link itself instead of the
        // downloader.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        subtitles.performClick();
        assertEquals(SRT, opened());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        // With the permission denied, even right after a successful download the tap opens the
        // link.
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        subtitles.performClick();
        assertEquals(SRT, opened());
    }

    @Test
    public void referralAsksInstallThenOpensOnSecondTapOrOnceInstalled() {
        // With these settings, tapping a result first asks the user to install the torrent client.
        notification().addProperty("shareMagnet", false);
        notification().remove("url");
        launch("linux");
        tap(N1);
        click(INSTALL, POS);
        assertEquals(CLIENT, opened());
        // The second tap opens the magnet, though the client is still missing.
        tap(N1);
        assertEquals("VIEW " + MAGNET, opened());
        // With openWith3rd set to false, a declined prompt comes back on every tap until the
        // package is installed.
        notification().addProperty("openWith3rd", false);
        launch("linux");
        tap(N1);
        click(INSTALL, NEG);
        tap(N1);
        assertNotNull(dialog(INSTALL));
        // Registering the package makes the app see the client as installed.
        shadowOf(activity.getPackageManager()).addPackage("com.example.torrentclient");
        tap(N1);
        assertEquals("VIEW " + MAGNET, opened());
    }

    @Test
    public void referralSkippedForWatchOnlineAndRefUrlWithoutRefId() {
        notification().addProperty("shareMagnet", false);
        launch("night train");
        // A stream result opens the options dialog here.
        tap(STREAM);
        assertNotNull(dialog(OPT));
        notification().addProperty("refUrl", "http://host.example/ref");
        movie();
        // With shareMagnet off, copy and share are hidden, leaving only Download.
        assertEquals("Download|||", labels(dialog(OPT)));
    }

    @Test
    public void aboutShowsVersionTextOpensStoreFansMail() {
        start();
        menu(R.id.action_about);
        View about = dialog(ABOUT).getWindow().getDecorView();
        // Rate app, fan page and issue report sit on the positive, negative and neutral buttons.
        assertEquals("Rate app|Fan page|Report issue|", labels(dialog(ABOUT)));
        assertEquals("1.0.51", text(about, R.id.app_version));
        assertEquals(activity.getString(R.string.about_text), text(about, R.id.about_text_static_path));
        click(ABOUT, POS);
        assertEquals(OWN, opened());
        menu(R.id.action_about);
        click(ABOUT, NEG);
        assertEquals("http://host.example/fans", opened());
        menu(R.id.action_about);
        click(ABOUT, NEU);
        // The issue mail carries the client id in its subject.
        assertEquals("mailto:support@host.example?subject=Torrent Search - Issue No. "
                + unnamed.AppUtils.Config.getClientId(activity), opened());
    }

    @Test
    public void refAndNotificationUrlsStoreByDefault() {
        // An OUT_OF_DATE code makes launch show a dialog whose button opens the news link.
        SearchServer.settings.addProperty("code", "OUT_OF_DATE");
        start();
        click("TAG_OUT_OF_DATE_DIALOG", POS);
        assertEquals("http://host.example/news", opened());
        menu(R.id.action_ref_download);
        // The ref-download item opens refUrl with the client's package as refId.
        assertEquals("http://host.example/ref?refId=com.example.torrentclient", opened());
        // Without refUrl, the item opens the app's own store listing.
        notification().remove("refUrl");
        start();
        menu(R.id.action_ref_download);
        assertEquals(OWN, opened());
    }
}
