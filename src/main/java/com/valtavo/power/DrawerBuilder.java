/*
 * Builds the host activity's navigation drawer: it finds the slider view in the activity's layout,
 * fills it with tinted menu items keyed by numeric identifiers, and attaches an account header
 * whose layout depends on the subscription state. It then registers one click listener that
 * switches on those same identifiers to open the speed test, email, about dialog, share sheet,
 * store page or allowed-apps screen. Non-paid users also get a purchase click on the header that
 * hands off to the activity's subscribe flow. setUpDrawer has to run after the activity's content
 * view, including the slider, is in place.
 */
package com.valtavo.power;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.materialdrawer.holder.ImageHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.widget.AccountHeaderView;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.powervpn.R;
import com.valtavo.power.appmanager.AppManagerActivity;

import kotlin.jvm.functions.Function3;

/**
 * Wraps one activity; setUpDrawer is the single entry point and may only run once that activity's
 * layout contains the slider.
 */
class DrawerBuilder {
    /**
     * Host activity, used for resources, inflation, starting other screens and, when it is an
     * InAppBillingActivity, for purchases.
     */
    private Activity activity;
    /**
     * Kept as a field so the click listeners created below can close its drawer layout later.
     */
    private MaterialDrawerSliderView materialDrawerSliderView;

    public DrawerBuilder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds the menu items, adds them in display order, picks and wires the header, then installs
     * the item click dispatcher.
     */
    public void setUpDrawer() {
        //drawer tint color
        int tintColor = Color.parseColor("#23B1AB");

        // findViewById returns null if the current layout has no slider, and every later call on
        // this field would then throw.
        materialDrawerSliderView = activity.findViewById(R.id.slider);

        //drawer item composition
        PrimaryDrawerItem speedTestItem = new PrimaryDrawerItem();
        // Identifiers 1 to 6 are the values the click listener switches on, so a changed
        // identifier needs its matching case changed too.
        speedTestItem.setIdentifier(1);
        speedTestItem.setName(new StringHolder(R.string.drawer_item_speed_test));
        speedTestItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_network_check, tintColor)));

        PrimaryDrawerItem contactUsItem = new PrimaryDrawerItem();
        contactUsItem.setIdentifier(2);
        contactUsItem.setName(new StringHolder(R.string.drawer_item_contact_us));
        contactUsItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_contact_mail, tintColor)));

        PrimaryDrawerItem aboutUsItem = new PrimaryDrawerItem();
        aboutUsItem.setIdentifier(3);
        aboutUsItem.setName(new StringHolder(R.string.drawer_item_about_us));
        aboutUsItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_info, tintColor)));

        PrimaryDrawerItem shareItem = new PrimaryDrawerItem();
        shareItem.setIdentifier(4);
        shareItem.setName(new StringHolder(R.string.drawer_item_share));
        shareItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_share, tintColor)));

        PrimaryDrawerItem rateUsItem = new PrimaryDrawerItem();
        rateUsItem.setIdentifier(5);
        rateUsItem.setName(new StringHolder(R.string.drawer_item_rate));
        rateUsItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_star, tintColor)));

        //check API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The allowed-apps item (identifier 6) is built and added only on Lollipop (API 21)
            // and later, so case 6 below is reachable only there.
            PrimaryDrawerItem vpnAppsItem = new PrimaryDrawerItem();
            vpnAppsItem.setIdentifier(6);
            vpnAppsItem.setName(new StringHolder(R.string.vpn_allowed_apps));
            vpnAppsItem.setIcon(new ImageHolder(IconicsUtil.Companion.getDrawable(activity, GoogleMaterial.Icon.gmd_apps, tintColor)));

            // Array order is the on-screen order; the divider splits the feature entries from
            // share and rate.
            materialDrawerSliderView.getItemAdapter().add(new IDrawerItem[]{speedTestItem, vpnAppsItem, contactUsItem, aboutUsItem, new DividerDrawerItem(), shareItem, rateUsItem});
        } else {
            materialDrawerSliderView.getItemAdapter().add(new IDrawerItem[]{speedTestItem, contactUsItem, aboutUsItem, new DividerDrawerItem(), shareItem, rateUsItem});
        }

        // A sticky header stays fixed at the top while the item list scrolls beneath it.
        materialDrawerSliderView.setAccountHeaderSticky(true);

        AccountHeaderView accountHeaderView;
        // Paid subscription is tested before premium time, so a user who has both gets the paid
        // header layout.
        if (App.isPaidSubscribed()) {
            accountHeaderView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_premium, null);
        } else if (App.isPremiumTime()) {
            accountHeaderView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_premium_time, null);
        } else {
            accountHeaderView = (AccountHeaderView) activity.getLayoutInflater().inflate(R.layout.account_header_custom, null);
        }

        if (!App.isPaidSubscribed()) {

            View.OnClickListener showPurchaseClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the drawer first, if it is open, so the purchase screen is not
                    // covered by it.
                    if (materialDrawerSliderView != null) {
                        if (materialDrawerSliderView.getDrawerLayout() != null && materialDrawerSliderView.getDrawerLayout().isOpen())
                            materialDrawerSliderView.getDrawerLayout().close();
                    }
                    // Purchasing relies on the host being an InAppBillingActivity; any other host
                    // just shows a long toast asking the user to restart.
                    if (activity instanceof InAppBillingActivity)
                        ((InAppBillingActivity) activity).subscribe();
                    else
                        Toast.makeText(activity, R.string.unable_to_process_try_restart, Toast.LENGTH_LONG).show();
                }
            };
            accountHeaderView.setOnClickListener(showPurchaseClickListener);
            accountHeaderView.findViewById(R.id.btnPro).setOnClickListener(showPurchaseClickListener);

        }

        // The header is attached after its click listeners are set, so it is fully wired before
        // the slider shows it.
        materialDrawerSliderView.setAccountHeader(accountHeaderView);

        //set drawer item click listener
        materialDrawerSliderView.setOnDrawerItemClickListener(new Function3<View, IDrawerItem<?>, Integer, Boolean>() {
            @Override
            public Boolean invoke(View view, IDrawerItem<?> iDrawerItem, Integer integer) {
                // The long identifier is narrowed to int for the switch; each handled case closes
                // the drawer and returns true to mark the click as consumed.
                switch ((int) iDrawerItem.getIdentifier()) {
                    case 1:
                        //Speed test

                        materialDrawerSliderView.getDrawerLayout().close();

                        // Opens the speed test screen from the speedtest package.
                        Intent speedTestIntent = new Intent(activity, speedtest.MainActivity.class);
                        activity.startActivity(speedTestIntent);
                        return true;
                    case 2:
                        //Contact us

                        materialDrawerSliderView.getDrawerLayout().close();

                        // ACTION_SENDTO with a mailto URI restricts the chooser to email apps,
                        // with the recipient already filled in.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "support@mail.example", null));
                        // Starts the chosen email app in a new task instead of on top of this
                        // activity's stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(Intent.EXTRA_SUBJECT, "PowerVPN Support");
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_message_using)));
                        return true;
                    case 3:
                        //About Us

                        materialDrawerSliderView.getDrawerLayout().close();

                        // About dialog showing the about_us text; its OK listener is empty because
                        // tapping the button already dismisses the dialog.
                        AlertDialog.Builder aboutUsDialogBuilder = new AlertDialog.Builder(activity);
                        aboutUsDialogBuilder.setMessage(R.string.about_us)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        AlertDialog aboutUsDialog = aboutUsDialogBuilder.create();
                        aboutUsDialog.show();
                        return true;
                    case 4:
                        //Share

                        materialDrawerSliderView.getDrawerLayout().close();

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // Shared text is the share_text string, then " :- ", then the store web
                        // page for this app's own package name.
                        shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text) + " :- " + "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
                        return true;
                    case 5:
                        //Review App

                        materialDrawerSliderView.getDrawerLayout().close();

                        // Tries the store app's market scheme first for this package.
                        Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store out of the back stack, while NEW_DOCUMENT
                        // with MULTIPLE_TASK opens it as its own separate task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // Reached when no app handles the market scheme; the same listing is
                            // then opened as a web page through ACTION_VIEW.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));

                        }
                        return true;

                    // Opens the screen for choosing which apps go through the VPN; only the
                    // Lollipop-and-later branch adds this item.
                    case 6:
                        materialDrawerSliderView.getDrawerLayout().close();

                        //App manager activity to select apps for VPN
                        activity.startActivity(new Intent(activity, AppManagerActivity.class));
                        return true;
                    default:
                        // Unknown identifiers, such as the divider's, are reported as not handled
                        // so the drawer applies its default behavior.
                        return false;
                }
            }
        });
    }

}
