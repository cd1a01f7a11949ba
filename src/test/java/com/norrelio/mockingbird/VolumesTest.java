/*
 * Robolectric tests of the hooks SignAppsActivity installs on its XWalkView. The file chooser
 * answers a license package from removable volumes when the package type is accepted and opens the
 * system chooser for other types, and a download listener saves a file to a volume the user picks.
 * Volumes come from addVolume, which makes a directory under the cache dir and registers it with
 * the StorageManager and Environment shadows. Each volume stays registered for the rest of its
 * test, so later calls add to the earlier ones. Dialogs are read through
 * ShadowDialog.getLatestDialog() after Host waits for the app's work.
 */
package com.norrelio.mockingbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.xwalk.core.XWalkView;

/**
 * License packages picked from removable volumes, and downloads saved to a volume.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumesTest {
    @Test
    public void theLicensePickerAnswersTheSinglePackageOnAMountedRemovableVolume() throws Exception {
        final XWalkView view = Host.webView(Host.openWindow(Host.boot()).get());
        // Only usb1 is both removable and mounted, yet it holds two packages, so the picker can't
        // choose one and must warn instead of answering.
        addVolume("internal", false, Environment.MEDIA_MOUNTED, "internal.pkg");
        addVolume("card", true, Environment.MEDIA_UNMOUNTED, "card.pkg");
        addVolume("usb1", true, Environment.MEDIA_MOUNTED, "one.pkg", "two.pkg");

        final List<Uri> answers = new ArrayList<>();
        // The accept list names the license package type, which sends the request to the license
        // picker rather than the system chooser.
        view.getUIClient().openFileChooser(view, answers::add, "image/png, application/vnd.adapi-package", null);
        // The warning is read as the message of the latest dialog, taken as a ProgressDialog.
        Host.idleUntil(() -> Host.app().getString(R.string.multiple_license_package_warning).equals(
                shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        final Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof LicensePickerDialog && picker.isShowing());
        assertTrue(answers.isEmpty());

        // A volume mounted while the picker shows is scanned too.
        final File usb2 = addVolume("usb2", true, Environment.MEDIA_MOUNTED, "license.pkg", "notes.txt");
        // The mount broadcast carries the new root's file URI. usb2 holds one .pkg file beside a
        // .txt file, so exactly one package is now available and is answered.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb2)));
        Host.idleUntil(() -> !answers.isEmpty());
        assertFalse(picker.isShowing());
        // The answer is a file URI of the package itself, given once, and the picker is dismissed.
        assertEquals(List.of(Uri.fromFile(new File(usb2, "license.pkg"))), answers);
    }

    @Test
    public void otherTypesGoToTheSystemChooserWhoseResultReturnsToThePage() throws Exception {
        final ActivityController<SignAppsActivity> window = Host.openWindow(Host.boot());
        final XWalkView view = Host.webView(window.get());
        final List<Uri> answers = new ArrayList<>();
        // Without the package type, the request goes to ACTION_GET_CONTENT.
        view.getUIClient().openFileChooser(view, answers::add, "image/png, image/jpeg", null);
        final Intent chooser = Host.lastStartedForResult(window.get());
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The accept string is split at the comma and each part trimmed: "image/png, image/jpeg"
        // becomes {"image/png", "image/jpeg"}.
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        final Uri picked = Uri.parse("content://media/picture/1");
        // Each result is passed on to the same callback: OK with data gives its URI, and CANCELED
        // with no intent gives null, in that order.
        shadowOf(window.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(window.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(java.util.Arrays.asList(picked, null), answers);
    }

    @Test
    public void aDownloadIsSavedUnderAFreeNameOnTheChosenVolume() throws Exception {
        final ActivityController<SignAppsActivity> window = Host.openWindow(Host.boot());
        final XWalkView view = Host.webView(window.get());
        // The unmounted card must not be offered, so the locations dialog lists one entry, usb.
        addVolume("card", true, Environment.MEDIA_UNMOUNTED);
        final File downloads = new File(addVolume("usb", true, Environment.MEDIA_MOUNTED), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // With index.html and INDEX-3.html already present, the expected name is index-4.html
        // rather than index-1.html. The numbering must go past the existing suffix 3 even though
        // that file's case differs.
        new File(downloads, "index.html").createNewFile();
        new File(downloads, "INDEX-3.html").createNewFile();

        // A URL that the app serves is read locally.
        view.getDownloadListener().onDownloadStart("file:///index.html", "agent", null, "text/html", 0);
        final AlertDialog locations = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, locations.getListView().getAdapter().getCount());
        // No list item is clicked before the positive button, so the single location must be
        // selected by default.
        locations.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Host.app().getString(R.string.done), resultMessage());
        final byte[] page;
        try (InputStream in = Host.app().getAssets().open("signapps/ui/index.html")) {
            page = in.readAllBytes();
        }
        assertArrayEquals(page, java.nio.file.Files.readAllBytes(new File(downloads, "index-4.html").toPath()));

        // A URL with no local source ends with the error message and leaves no file behind.
        view.getDownloadListener().onDownloadStart("file:///missing.html", "agent", null, "text/html", 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Host.app().getString(R.string.error), resultMessage());
        assertFalse(new File(downloads, "missing.html").exists());
    }

    /**
     * The message of the dialog that ends a download, once it shows.
     */
    private static String resultMessage() throws InterruptedException {
        // Must be called while the progress dialog is still the latest one, since the wait ends
        // only when some other dialog replaces it.
        final Dialog progress = ShadowDialog.getLatestDialog();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
        final CharSequence message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        // A result dialog without a message gives null rather than throwing.
        return message == null ? null : message.toString();
    }

    /**
     * Creates a directory named name under the cache dir, with an empty file for each of files. It
     * then registers that directory as a volume with name as both id and description, owned by the
     * current user. The same state is also set in ShadowEnvironment for the root, and the root is
     * returned for further files.
     */
    private static File addVolume(String name, boolean removable, String state, String... files) throws Exception {
        final File root = new File(Host.app().getCacheDir(), name);
        root.mkdirs();
        for (String file : files) new File(root, file).createNewFile();
        final StorageManager storageManager = Host.app().getSystemService(StorageManager.class);
        shadowOf(storageManager).addStorageVolume(new StorageVolumeBuilder(name, root, name,
                Process.myUserHandle(), state).setIsRemovable(removable).build());
        ShadowEnvironment.setExternalStorageState(root, state);
        return root;
    }
}
