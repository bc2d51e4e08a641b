/*
 * Shows a dialog of share targets and hands the chosen one to a method that builds and starts an
 * intent carrying the app's subject and message strings. The Facebook entry appears only when an
 * activity that accepts a plain-text send comes from a package starting with com.facebook.katana.
 * When that entry is hidden, the click handler shifts the tapped index so the switch cases keep
 * fixed meanings. Store links and message text switch to the Amazon variants when the app reports
 * an Amazon build. Exceptions from building the dialog, from the click handler, and from Facebook
 * sharing are passed to Debugging.reportError.
 */
package com.quabetra.freecell.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.quabetra.freecell.Debugging;
import com.quabetra.freecell.R;
import com.quabetra.freecell.QuabetraApp;

import java.util.List;

public class ShareHelper {

    /**
     * Share the game with other people.
     * It presents a dialog with the available sharing options.
     * 
     * @param activity Activity.
     */
    public static void shareApp(final Activity activity) {

        try {
            int bodyId = R.string.share_body;
            if (QuabetraApp.isAmazon()) {
                bodyId = R.string.share_body_amazon;
            }
            // It is copied into a final local so the anonymous click listener can capture it.
            final int messageId = bodyId;

            final int subjectId = R.string.share_subject;

            final boolean isFBInstalled = isFacebookInstalled(activity);
            CharSequence[] options = { "Facebook", "Twitter", "Email", "SMS",
            "All Share Options" };

            // Without Facebook the list has four entries, and each position is one less than its
            // case number in the switch below.
            if (!isFBInstalled) {
                options = new CharSequence[] { "Twitter", "Email", "SMS", "All Share Options" };
            }

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity);

            // set title
            alertDialogBuilder.setTitle( R.string.share_title);

            // set dialog message
            alertDialogBuilder
            .setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Restores the fixed case numbering. For example, tapping "Email" at
                        // position 1 becomes 2, which is the email case.
                        if (isFBInstalled == false) {
                            which++;
                        }

                        switch (which) {
                        case 0:
                            // Facebook
                            shareToFacebook(activity, subjectId, messageId);
                            break;
                        // Twitter gets share_body_no_url as a third string, which becomes the
                        // tweet text only on the web fallback.
                        case 1:
                            // Twitter
                            shareToTwitter(activity, subjectId, messageId, R.string.share_body_no_url);
                            break;
                        case 2:
                            // Email
                            shareToEmail(activity, subjectId, messageId);
                            break;
                        case 3:
                            // SMS
                            shareToSMS(activity, subjectId, messageId);
                            break;
                        case 4:
                            // All share options
                            shareToOther(activity, subjectId, messageId);
                            break;
                        }
                        // This is reached only when the chosen share call returns normally. An
                        // exception skips it and goes to reportError.
                        dialog.dismiss();
                    }
                    catch (Exception e) {
                        Debugging.reportError(e);
                    }
                }
            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
        catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * Asks the package manager for every activity that accepts a plain-text ACTION_SEND. It
     * returns true at the first one whose lowercased package name starts with com.facebook.katana,
     * and false when none does, including when the list is empty.
     */
    public static boolean isFacebookInstalled(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        boolean isFBInstalled = false;

        final PackageManager packageManager = activity
                .getPackageManager();
        final List<ResolveInfo> list = packageManager.queryIntentActivities(
                shareIntent, 0);
        for (ResolveInfo app : list) {
            if (app.activityInfo.packageName.toLowerCase().startsWith(
                    "com.facebook.katana")) {
                // found!
                shareIntent.setPackage(app.activityInfo.packageName);
                isFBInstalled = true;
                break;
            }
        }
        return isFBInstalled;
    }

    private static void shareToFacebook(Activity activity, int subjectId, int messageId) {

        try {
            // Only the store link is sent as the text here. The subject and message resources are
            // not put into the intent.
            String url = "https://play.google.com/store/apps/details?id=com.quabetra.freecell";

            if (QuabetraApp.isAmazon()) {
                url = "http://www.amazon.com/gp/mas/dl/android?p=com.quabetra.freecell";
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            // Even if the UI does not present the sharing and it uses the one
            // based on the Intent, we are trying to be smart here and present
            // directly the Facebook sharing if Facebook application is installed.
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);

            boolean isFBInstalled = false;

            final PackageManager packageManager = activity
                    .getPackageManager();
            final List<ResolveInfo> list = packageManager.queryIntentActivities(
                    shareIntent, 0);
            // Pinning the intent to the Facebook package sends the link straight to that app,
            // without a chooser.
            for (ResolveInfo app : list) {
                if (app.activityInfo.packageName.toLowerCase().startsWith(
                        "com.facebook.katana")) {
                    // found!
                    shareIntent.setPackage(app.activityInfo.packageName);
                    isFBInstalled = true;
                    break;
                }
            }

            if (isFBInstalled == false) {
                // Even Facebook app is not installed, we provide sharing to the Facebook
                // We try to go to the Facebook site.
                String fbUrl = "https://www.facebook.com/sharer/sharer.php?u=" + url;
                // Without the app, the web sharer opens through ACTION_VIEW, with the store URL
                // appended as is after u=.
                shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
            }

            activity.startActivity(shareIntent);
        } catch (Exception e) {
            Debugging.reportError(e);
        }
    }

    /**
     * getPackageInfo throws when the Twitter app is not installed, and that exception selects the
     * web intent path.
     */
    private static void shareToTwitter(Activity activity, int subjectId, int messageId, int urlTextImageId) {

        String message = activity.getString(messageId);

        Intent shareIntent = new Intent(
                android.content.Intent.ACTION_VIEW);

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                activity.getString(subjectId));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        try {
            activity.getPackageManager().getPackageInfo(
                    "com.twitter.android", 0);

            // Targets the composer activity by its explicit class name, and the subject and
            // message extras travel with the intent.
            shareIntent.setClassName("com.twitter.android",
                    "com.twitter.android.composer.ComposerActivity");
        } catch (Exception e) {

            String url = "http://www.twitter.com/intent/tweet?url={url}&text=" + activity.getString(urlTextImageId);

            if (QuabetraApp.isAmazon()) {
                url = url.replace("{url}", "http://www.amazon.com/gp/mas/dl/android?p=com.quabetra.freecell");
            }
            else {
                url = url.replace("{url}", "https://play.google.com/store/apps/details?id=com.quabetra.freecell");
            }

            shareIntent.setData(Uri.parse(url));
        }

        // This call sits outside the try, so a failure to start the activity goes up to the click
        // handler's catch.
        activity.startActivity(shareIntent);
    }

    private static void shareToEmail(Activity activity, int subjectId, int messageId) {

        String message = activity.getString(messageId);

        final Intent emailIntent = new Intent(
                android.content.Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                activity.getString(subjectId));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        activity.startActivity(Intent.createChooser(emailIntent,
                activity.getString(R.string.share_title)));
    }

    private static void shareToSMS(Activity activity, int subjectId, int messageId) {

        String message = activity.getString(messageId);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Enable default text sending app on Android 4.4+
        try {
            // The default-SMS-app lookup exists only from KitKat on. When it returns null, no
            // package is set and the chooser lists every matching app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final String myPackageName = Telephony.Sms.getDefaultSmsPackage(activity);

                if (myPackageName != null) {
                    shareIntent.setPackage(myPackageName);
                }
            }
        } catch (Exception e) {
            // intentionally ignore exception.
        }

        shareIntent.setType("image/png");

        // The text travels in the sms_body extra only. EXTRA_TEXT is not set for this target.
        shareIntent.putExtra("sms_body", message);

        activity.startActivity(Intent.createChooser(shareIntent,
                activity.getString(R.string.share_title)));
    }

    /**
     * Offers a generic plain-text chooser with the subject and message, so the user can pick any
     * app that accepts a text send.
     */
    private static void shareToOther(Activity activity, int subjectId, int messageId) {
        String message = activity.getString(messageId);

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                activity.getString(subjectId));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

        activity.startActivity(Intent.createChooser(shareIntent,
                activity.getString(R.string.share_title)));
    }
}
