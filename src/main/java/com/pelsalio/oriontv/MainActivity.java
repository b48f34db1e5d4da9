/*
 * Runs the app's single activity: a navigation drawer, a toolbar with a custom title view, and a
 * NavController that swaps fragments, which reach shared state through the Orchestrator getters
 * and setters. onCreate wires preferences, ads, remote metadata, the drawer and navigation in a
 * fixed order. Each destination change then updates the title, highlights a drawer row, picks an
 * interstitial chance, refreshes the smart-device switch and drives billing setup. Billing starts
 * lazily: destination changes build a BillingClient until setup succeeds, and after that they look
 * for an unacknowledged lifetime no-ads purchase. A confirmed purchase stores the ads-free flag,
 * acknowledges the purchase and navigates home.
 */
package com.pelsalio.oriontv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.RemoteMetadata;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.service.RemoteProcessingService;
import com.pelsalio.oriontv.service.ads.AdService;
import com.pelsalio.oriontv.service.ads.AdServiceFactory;
import com.pelsalio.oriontv.service.ads.ServiceType;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements Orchestrator {

    /**
     * Matched against both the SKU details result and every purchase the billing client reports;
     * only purchases with this id unlock ad-free mode.
     */
    public static final String NOADS_LIFETIME_PURCHASE_SKU_ID = "noads.lifetime.purchase";

    /**
     * Built once in onCreate; setSmartDeviceStateSwitches reads only its first entry to decide the
     * remote type.
     */
    private ArrayList<RemoteMetadata> appRemotes;

    private AppBarConfiguration mAppBarConfiguration;

    private TextView mTitle;

    private Switch switchConnectFromTitle;

    private String remoteImageFileName;
    private String remoteRawFilePath;
    private RemoteType remoteType;
    /**
     * For a smart first remote it is set once and then kept; for an IR first remote it is
     * reassigned each time the switches are refreshed without a remote control.
     */
    private RemoteType originalRemoteType;

    /**
     * Read from preferences at startup and set true by handlePurchase; passed to the ad service
     * when creating and showing interstitials.
     */
    private boolean adsFree;
    private ServiceType adServiceType = ServiceType.ADMOB;
    private AdService adService;
    private AdServiceFactory adServiceFactory = new AdServiceFactory();

    private SharedPreferences sharedpref;
    private List<String> navBgs;
    private LinearLayout drawerBg;
    private DrawerLayout drawer;
    private NavController navController;
    /**
     * Incremented on every destination change and handed to loadAndShowInterstitial with the
     * chance; nothing resets it while the activity lives.
     */
    private int navigationCount = 0;

    private Random rand = new Random();

    private FirebaseAnalytics mFirebaseAnalytics;

    private IRemoteControl remoteControl;
    private Switch smartDeviceSwitch;
    private LinearLayout menuSmartStateLayout;
    private LinearLayout menu_home_layout;
    private LinearLayout menu_choose_remote_layout;
    private LinearLayout menu_no_ads_layout;
    private LinearLayout menu_broken_layout;
    private LinearLayout menu_contact_layout;
    private LinearLayout menu_vibrate_layout;
    /**
     * Only the rows that lead to destinations; the vibrate and smart-state rows are left out, so
     * setButtonPressed never changes their background.
     */
    private Set<LinearLayout> buttonsLayouts;

    /**
     * True only after billing setup reports OK, and cleared on disconnect; while false,
     * setUpBilling builds a new client instead of querying purchases.
     */
    private boolean canQueryPurchases = false;
    private BillingClient billingClient;
    private SkuDetails adsFreeVersionSku;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    public String connectDeviceTitle;
    public String deviceConnectedTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before the ads and billing steps, because both read the ads-free flag from
        // this store.
        sharedpref = getSharedPreferences("remotesAppSettings", Context.MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // getToolbar also assigns mTitle, which the destination listener writes to, so it has to
        // run before configNavController.
        Toolbar toolbar = getToolbar();

        // Read before configAds so the interstitial is created with the stored flag.
        adsFree = Utils.getAdsFreeDevice(sharedpref);
        configAds();

        connectDeviceTitle = getResources().getString(R.string.connect_device_question);
        deviceConnectedTitle = getResources().getString(R.string.device_connected);

        appRemotes = new RemoteProcessingService(this).processRemotes();

        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list shows the drawer icons in their own colors instead of the theme tint.
        navigationView.setItemIconTintList(null);

        drawerBg = navigationView.getHeaderView(0).findViewById(R.id.drawer_bg);
        navBgs = Utils.listAssetFilesInFolder(this, "navbgs");
        setNavigationHeaderBackground();

        // These five destinations are top-level: the toolbar shows the drawer icon on them rather
        // than an up arrow, and onSupportNavigateUp reuses this configuration.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_choose_remote,
                R.id.nav_not_working, R.id.nav_ads_free,
                R.id.nav_contact_us)
                .setDrawerLayout(drawer)
                .build();
        configNavController(toolbar, navigationView);
        // fetchLayouts must precede configMenu, which attaches listeners to the rows it looks up;
        // until it runs, setButtonPressed does nothing because buttonsLayouts is null.
        fetchLayouts();
        configMenu();
    }

    private void configMenu() {
        menu_home_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.nav_home);
                setButtonPressed(menu_home_layout);
                drawer.closeDrawers();
            }
        });

        // Unlike the home row, this and the following rows get their highlight from the
        // destination listener; nav_choose_remote has no case there and reaches the default
        // branch.
        menu_choose_remote_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.nav_choose_remote);
                drawer.closeDrawers();
            }
        });

        menu_no_ads_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.nav_ads_free);
                drawer.closeDrawers();
            }
        });

        menu_broken_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.nav_not_working);
                drawer.closeDrawers();
            }
        });

        menu_contact_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navController.navigate(R.id.nav_contact_us);
                drawer.closeDrawers();
            }
        });

        configVibrateSwitch();
        configSmartDeviceSwitch();
    }

    /**
     * Resets every row in buttonsLayouts to the normal background, then gives the active row the
     * pressed one, so one row looks selected at a time.
     */
    private void setButtonPressed(LinearLayout activeLayout) {
        if (buttonsLayouts == null) return;
        for (LinearLayout item : buttonsLayouts) {
            item.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_menu_item));
        }

        activeLayout.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_menu_item_pressed));
    }

    private void fetchLayouts() {
        menu_home_layout = findViewById(R.id.menu_home);
        menu_choose_remote_layout = findViewById(R.id.menu_choose_remote);
        menu_no_ads_layout = findViewById(R.id.menu_no_ads);
        menu_broken_layout = findViewById(R.id.menu_broken);
        menu_contact_layout = findViewById(R.id.menu_contact);
        menu_vibrate_layout = findViewById(R.id.menu_vibrate);
        menuSmartStateLayout = findViewById(R.id.menu_smart_state);
        buttonsLayouts = new HashSet<>(Arrays.asList(
                menu_home_layout,
                menu_choose_remote_layout,
                menu_no_ads_layout,
                menu_broken_layout,
                menu_contact_layout
        ));
    }

    /**
     * The factory picks the AdService for adServiceType, ADMOB by default; the interstitial is
     * created with the current adsFree flag and a native ad starts loading right away.
     */
    private void configAds() {
        adService = adServiceFactory.getAdService(adServiceType, this);
        adService.createInterstitialAd(adService.getRemoteActivityInterstitial(), adsFree);
        adService.createAndLoadNativeAd();
    }

    private void configNavController(Toolbar toolbar, NavigationView navigationView) {
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);

        // Runs on every destination change and is the per-screen hook for title, highlight,
        // billing, ads and switch state.
        navController.addOnDestinationChangedListener(new NavController.OnDestinationChangedListener() {
            @Override
            public void onDestinationChanged(@NonNull NavController controller,
                                             @NonNull NavDestination destination, @Nullable Bundle arguments) {
                // Copies the toolbar title, which NavigationUI has set from the destination label,
                // into the custom title view; setTitleText may overwrite it below.
                mTitle.setText(toolbar.getTitle());
                setNavigationHeaderBackground();
                toolbar.setVisibility(View.VISIBLE);
                // The switch exists only after onCreateOptionsMenu, so early changes can arrive
                // while it is still null; every destination hides it, and a screen that needs it
                // must show it again through getActionBarSwitch.
                if (switchConnectFromTitle != null) {
                    switchConnectFromTitle.setVisibility(View.GONE);
                }

                // Billing is driven from here, so it starts with the first destination change and
                // is retried on later ones until setup succeeds.
                setUpBilling();

                // Resets the size on each change; setTitleText shrinks it to 20 when it shows a
                // connection title.
                mTitle.setTextSize(25);

                // home falls through to remote, and remote to connect
                int interstitialChance = Utils.NORMAL_CHANCE_FOR_INTERSTITIAL_AD;
                // Trace: nav_home hides the toolbar, highlights the home row, sets the connection
                // title and takes the high chance; nav_remote does the last two; nav_connect only
                // takes the high chance. nav_pairing alone passes a chance of 0.
                switch (destination.getId()) {
                    case R.id.nav_home:
                        toolbar.setVisibility(View.INVISIBLE);
                        setButtonPressed(menu_home_layout);
                    case R.id.nav_remote:
                        setTitleText();
                    case R.id.action_nav_remote_to_nav_connect:
                    case R.id.nav_connect:
                        interstitialChance = Utils.HIGH_CHANCE_FOR_INTERSTITIAL_AD;
                        break;
                    case R.id.nav_ads_free:
                        setButtonPressed(menu_no_ads_layout);
                        break;
                    case R.id.nav_contact_us:
                        setButtonPressed(menu_contact_layout);
                        break;
                    case R.id.nav_not_working:
                        setButtonPressed(menu_broken_layout);
                        break;
                    case R.id.nav_pairing:
                        interstitialChance = 0;
                        break;
                    default:
                        setButtonPressed(menu_choose_remote_layout);
                        break;
                }

                // Counted before the call, so the first destination passes a count of 1.
                navigationCount++;
                adService.loadAndShowInterstitial(interstitialChance, navigationCount, adsFree);

                setSmartDeviceStateSwitches();
            }
        });
    }

    /**
     * Acts only for a known non-IR type: it shows the connect prompt when there is no remote
     * control or it is disconnected, otherwise the connected text. IR remotes keep the destination
     * title.
     */
    private void setTitleText() {
        RemoteType remoteType = getRemoteType();

        if (remoteType != null && !RemoteType.IR.equals(remoteType)) {
            if (remoteControl == null) {
                mTitle.setText(connectDeviceTitle);
            } else if (!remoteControl.isConnected()) {
                mTitle.setText(connectDeviceTitle);
            } else {
                mTitle.setText(deviceConnectedTitle);
            }

            mTitle.setTextSize(20);
        }
    }

    /**
     * Returns early until configSmartDeviceSwitch has looked up the switch. Without a remote
     * control it unchecks the switch and derives the remote type from the first app remote: a
     * smart one sets its device type and shows the smart-state row, an IR one sets IR and hides
     * the row. A null or empty remote list leaves type and row unchanged. With a remote control
     * the switch mirrors isConnected.
     */
    private void setSmartDeviceStateSwitches() {
        if (smartDeviceSwitch == null) return;
        if (remoteControl == null) {
            smartDeviceSwitch.setChecked(false);

            if (appRemotes != null && appRemotes.size() > 0) {
                RemoteMetadata remote = appRemotes.get(0);

                if (remote.isSmartRemote()) {
                    String smartDeviceType = remote.getSmartDeviceType();
                    setRemoteType(smartDeviceType);
                    if (originalRemoteType == null) {
                        originalRemoteType = RemoteType.get(smartDeviceType);
                    }
                    menuSmartStateLayout.setVisibility(View.VISIBLE);
                } else {
                    setRemoteType(RemoteType.IR.getValue());
                    originalRemoteType = RemoteType.get(RemoteType.IR.getValue());
                    menuSmartStateLayout.setVisibility(View.GONE);
                }
            }

            return;
        }


        if (remoteControl.isConnected()) {
            smartDeviceSwitch.setChecked(true);
        } else {
            smartDeviceSwitch.setChecked(false);
        }
    }

    /**
     * Order matters: a cached purchase is checked first if the client is ready, then the stored
     * flag is re-read, and finally a client is built if setup has not yet succeeded. Once adsFree
     * is true the first two steps are skipped.
     */
    private void setUpBilling() {
        if (canQueryPurchases && billingClient != null && billingClient.isReady() && !adsFree) {
            queryCachedPurchases();
        }

        if (!adsFree) {
            adsFree = Utils.getAdsFreeDevice(sharedpref);
        }

        if (!canQueryPurchases) {
            initBillingObjects();
        }
    }

    /**
     * Uses the synchronous cached query; only unacknowledged no-ads purchases go on to
     * handlePurchase, so an acknowledged one does not send the user home again.
     */
    private void queryCachedPurchases() {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null && purchases.size() > 0) {
            for (Purchase p : purchases) {
                if (NOADS_LIFETIME_PURCHASE_SKU_ID.equals(p.getSku()) && !p.isAcknowledged()) {
                    handlePurchase(p);
                }
            }
        }
    }

    /**
     * The listeners must exist first, because initBillingClient passes purchasesUpdatedListener to
     * the builder.
     */
    private void initBillingObjects() {
        initPurchaseListeners();
        initBillingClient();
    }

    /**
     * Asynchronous: adsFreeVersionSku stays null until the response arrives, and stays null if the
     * no-ads id is not in the returned list.
     */
    private void initSkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(NOADS_LIFETIME_PURCHASE_SKU_ID);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (NOADS_LIFETIME_PURCHASE_SKU_ID.equals(skuDetails.getSku())) {
                                    adsFreeVersionSku = skuDetails;
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The library requires enablePendingPurchases before build. A successful setup starts the SKU
     * query and allows cached-purchase queries; a disconnect clears the flag and reconnects with
     * the same state listener.
     */
    private void initBillingClient() {
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initSkuDetails();
                    canQueryPurchases = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient.startConnection(this);
                canQueryPurchases = false;
            }
        });
    }

    /**
     * Purchases reported by a purchase flow reach handlePurchase only when the result is OK and
     * the list is non-null; the acknowledge listener ignores its result.
     */
    private void initPurchaseListeners() {
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }

        };

        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            }
        };
    }

    /**
     * Only a PURCHASED purchase of the no-ads SKU counts; pending ones and other SKUs are ignored.
     * The flag is saved before acknowledging, and the navigation home fires the destination
     * listener again, now with adsFree true.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase == null) return;

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (NOADS_LIFETIME_PURCHASE_SKU_ID.equals(purchase.getSku())) {
                Utils.updateAdsFreeDevice(sharedpref);
                adsFree = true;
                verifyAckSku(purchase);

                navController.navigate(R.id.nav_home);
            }
        }

    }

    /**
     * Acknowledges by purchase token; a purchase already acknowledged is left alone.
     */
    private void verifyAckSku(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Installs the toolbar as the action bar and seeds the custom title view with its current
     * title.
     */
    private Toolbar getToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.ToolBarStyle);

        mTitle = toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(toolbar.getTitle());

        return toolbar;
    }

    /**
     * The smart-state row starts hidden, and setSmartDeviceStateSwitches shows it only for a smart
     * first remote. A tap on the row toggles the switch itself, so both paths reach the handler
     * with the new checked state.
     */
    private void configSmartDeviceSwitch() {
        menuSmartStateLayout.setVisibility(View.GONE);
        smartDeviceSwitch = findViewById(R.id.switch_smart_device_id);
        setSmartDeviceStateSwitches();
        smartDeviceSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSmartDeviceSwitchChange(smartDeviceSwitch);
            }
        });

        menuSmartStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smartDeviceSwitch.toggle();
                handleSmartDeviceSwitchChange(smartDeviceSwitch);
            }
        });
    }

    /**
     * Checking the switch connects nothing here; it only opens nav_connect. Unchecking disconnects
     * and shows the toast only when a connected control exists. The drawer closes in both cases.
     */
    private void handleSmartDeviceSwitchChange(Switch smartDeviceSwitch) {
        if (smartDeviceSwitch.isChecked()) {
            getNavigation().navigate(R.id.nav_connect);
        } else {
            if (remoteControl != null && remoteControl.isConnected()) {
                remoteControl.disconnect();
                Toast.makeText(this, getResources().getString(R.string.smart_device_state_is_off), Toast.LENGTH_SHORT).show();
            }
        }
        drawer.closeDrawers();
    }

    /**
     * The switch is checked only when preferences enable vibration; otherwise it keeps its layout
     * state.
     */
    private void configVibrateSwitch() {
        Switch vibrateSwitch = findViewById(R.id.switch_vibrate_id);
        if (Utils.isEnableVibrate(sharedpref)) {
            vibrateSwitch.setChecked(true);
        }

        vibrateSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configVibration(vibrateSwitch);
            }
        });

        menu_vibrate_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrateSwitch.toggle();
                configVibration(vibrateSwitch);
            }
        });
    }

    /**
     * apply updates the in-memory preferences at once, so Utils.vibrate, called right after
     * enabling, sees the new value.
     */
    private void configVibration(Switch vibrateSwitch) {
        if (vibrateSwitch.isChecked()) {
            sharedpref.edit().putBoolean("ENABLE_VIBRATE", true).apply();
            Utils.vibrate((Vibrator) getSystemService(Context.VIBRATOR_SERVICE), sharedpref);
        } else {
            sharedpref.edit().putBoolean("ENABLE_VIBRATE", false).apply();
        }
    }

    /**
     * Picks a random asset from navBgs on each call, so the header can change on every
     * destination; navBgs must be non-empty because nextInt needs a positive bound. If opening
     * fails, a second random pick is loaded through Glide, and a second failure is only logged.
     */
    private void setNavigationHeaderBackground() {
        try (InputStream navBg = getAssets().open(navBgs.get(rand.nextInt(navBgs.size())))) {
            drawerBg.setBackground(Drawable.createFromStream(navBg, null));
        } catch (IOException e) {
            e.printStackTrace();
            try {
                Glide.with(this).load(getAssets().open(navBgs.get(rand.nextInt(navBgs.size()))))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                drawerBg.setBackground(resource);
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }
                        });
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Back first closes an open drawer; normal back navigation runs only when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuCompat.setGroupDividerEnabled(menu, true);
        configSwitchConnectDeviceFromTitle(menu);
        return true;
    }

    /**
     * The title switch is the menu item's action view; it starts hidden and gets custom track and
     * thumb drawables.
     */
    private void configSwitchConnectDeviceFromTitle(Menu menu) {
        MenuItem switchConnectTitleMenuItem = menu.findItem(R.id.switch_connect_from_title_menu_item);
        switchConnectFromTitle = (Switch) switchConnectTitleMenuItem.getActionView();
        switchConnectFromTitle.setVisibility(View.GONE);
        switchConnectFromTitle.setTrackDrawable(ContextCompat.getDrawable(this, R.drawable.custom_track));
        switchConnectFromTitle.setThumbDrawable(ContextCompat.getDrawable(this, R.drawable.custom_thumb));
    }

    /**
     * Top-level destinations from mAppBarConfiguration open the drawer instead of popping the back
     * stack.
     */
    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public NavController getNavigation() {
        return navController;
    }

    @Override
    public void setRemoteImageFileName(String fileName) {
        this.remoteImageFileName = fileName;
    }

    @Override
    public void setRemoteRawFilePath(String fileName) {
        this.remoteRawFilePath = fileName;
    }

    @Override
    public String getRemoteImageFileName() {
        return remoteImageFileName;
    }

    @Override
    public String getRemoteRawFilePath() {
        return remoteRawFilePath;
    }

    @Override
    public AdService getAdService() {
        return adService;
    }

    @Override
    public void setRemoteType(String remoteType) {
        this.remoteType = RemoteType.get(remoteType);
    }

    @Override
    public RemoteType getRemoteType() {
        return remoteType;
    }

    @Override
    public RemoteType getOriginalRemoteType() {
        return originalRemoteType;
    }

    @Override
    public ArrayList<RemoteMetadata> getAppRemotes() {
        return appRemotes;
    }

    @Override
    public void setRemoteControl(IRemoteControl remoteControl) {
        this.remoteControl = remoteControl;
    }

    @Override
    public IRemoteControl getRemoteControl() {
        return remoteControl;
    }

    /**
     * Null until onCreateOptionsMenu has run.
     */
    @Override
    public Switch getActionBarSwitch() {
        return switchConnectFromTitle;
    }

    @Override
    public TextView getToolbarTitle() {
        return mTitle;
    }

    @Override
    public boolean isAdsFree() {
        return adsFree;
    }

    @Override
    public SkuDetails getAdsFreeVersionSku() {
        return adsFreeVersionSku;
    }

    @Override
    public BillingClient getBillingClient() {
        return billingClient;
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return mFirebaseAnalytics;
    }
}
