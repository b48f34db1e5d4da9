/*
 * Lists TVs on the local network and connects the chosen one. Three searches feed one list: the
 * Android TV Discoverer, the ConnectSDK DiscoveryManager, and, when the orchestrator's original
 * remote type is not DEFAULT, an SSDP search filtered by the brand name in each device's
 * description XML. Every change goes into mHubList through mHubAdapter, sorted by name, and then
 * updateErrorStates switches between the list, a no-devices overlay and a no-Wi-Fi overlay and
 * informs the Listener. A tap or a typed IP hands the device to the Android-based remote, or
 * builds a brand remote whose callback retries and then falls back to other remotes. onAttach must
 * run before any other method because it sets orchestrator, mListener and mHubAdapter, and
 * restartDiscovery needs the Discoverer that onStart creates.
 */
package com.pelsalio.oriontv.ui.connect;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.pelsalio.oriontv.ICallback;
import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.common.EventsHelper;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.common.Utils;
import com.pelsalio.oriontv.model.CustomizedWifiDeviceInfo;
import com.pelsalio.oriontv.remotecontrol.AndroidBasedSmartRemote;
import com.pelsalio.oriontv.remotecontrol.IRemoteControl;
import com.pelsalio.oriontv.remotecontrol.MqttRemote;
import com.pelsalio.oriontv.remotecontrol.RokuRemote;
import com.pelsalio.oriontv.remotecontrol.SkyQRemote;
import com.pelsalio.oriontv.remotecontrol.VestelRemote;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.tv.support.remote.core.NetworkHelper;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.stealthcopter.networktools.PortScan;

import io.resourcepool.ssdp.client.SsdpClient;
import io.resourcepool.ssdp.client.response.SsdpResponse;
import io.resourcepool.ssdp.model.DiscoveryListener;
import io.resourcepool.ssdp.model.SsdpRequest;
import io.resourcepool.ssdp.model.SsdpService;
import io.resourcepool.ssdp.model.SsdpServiceAnnouncement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This fragment implements a list of discovered devices. */
public class ConnectFragment extends Fragment {

  public static final String TAG = "ATVRemote.ListFragment";
  private static final boolean DEBUG = false;
  private static final String SERVICE_DIAL = "urn:dial-multiscreen-org:service:dial:1";
  private static final String SERVICE_TV = "urn:schemas-upnp-org:device:tvdevice:1";
  private static final String[] VALID_SERVICES =
      new String[] {
        "urn:dial-multiscreen-org:service:dial:1", "urn:schemas-upnp-org:device:tvdevice:1",
      };
  /**
   * Number of plain retries with the chosen remote before the failure callback switches to a
   * fallback remote; retry counts equal to this value and to this value plus one select the
   * fallback steps.
   */
  private static final int CONNECTION_RETRIES = 5;

  /**
   * Link below the list: for Vestel-handled types it only shows a waiting message, and for every
   * other type a tap opens the manual IP dialog.
   */
  private TextView textCannotFindDevice;

  /** Types handled by the Vestel remote. */
  private EnumSet<RemoteType> VESTEL_TYPES =
          EnumSet.of(RemoteType.VESTEL, RemoteType.TOSHIBA, RemoteType.HAIER);
  /** Types that fall back to a Roku remote. */
  private EnumSet<RemoteType> ROKU_TYPES_AS_SECONDARY =
          EnumSet.of(RemoteType.HAIER, RemoteType.HISENSE, RemoteType.SHARP, RemoteType.PHILIPS);
  /**
   * Time delay between a connection change intent and the time it is acted upon.
   */
  private static final long IGNORE_INTENT_DELAY = 200;

  /** Delay in displaying the error overlay because of no devices. */
  private static final long ERROR_DELAY = 250;

  /** Remote control used by default. */
  private AndroidBasedSmartRemote defaultRemoteControl;

  /**
   * Null until the first discover() call, and that null check decides whether ConnectSDK discovery
   * is started from scratch or restarted.
   */
  private DiscoveryManager connectSDKDiscoveryManager;
  /**
   * Backed directly by mHubList, so adapter add and sort change that list, while direct removals
   * from mHubList need notifyDataSetChanged before the view reflects them.
   */
  private ArrayAdapter<DeviceInfo> mHubAdapter;
  private WifiManager mWifiManager;
  /**
   * Created in onStart and destroyed and nulled in onStop; restartDiscovery and onPause use it, so
   * they depend on running between those two calls.
   */
  private Discoverer mDiscoverer;
  /**
   * Client of the latest brand-specific SSDP search; it is replaced on each customDiscover call
   * and stopped in onStop.
   */
  private SsdpClient ssdpClient;
  /**
   * Taken from the default Android-based remote in onAttach; it receives device selections and the
   * list and error-state notifications.
   */
  private Listener mListener;
  /**
   * Hosting activity, cast in onAttach; it supplies the remote types, navigation and analytics and
   * holds the active remote control.
   */
  private Orchestrator orchestrator;
  private Context mContext;
  private LinearLayout mHubListLinearLayout;
  private ListView mHubListView;
  private View mNoWifiErrorOverlay;
  private View mNoDevicesErrorOverlay;

  private TextView mNoWifiHint;
  private TextView mNoDevicesHint;
  private TextView mNoDevicesStatus;
  private Button mWifiSettingsButton;
  /**
   * Holds Discoverer DeviceInfo entries together with CustomizedWifiDeviceInfo entries from
   * ConnectSDK and SSDP; the contains and remove calls on it depend on those classes' equals.
   */
  private ArrayList<DeviceInfo> mHubList = new ArrayList<>();

  /**
   * Exposes the same receiver instance that onResume registers and onPause unregisters.
   */
  public BroadcastReceiver getConnectionChangeReceiver() {
    return mConnectionChangeReceiver;
  }

  /**
   * Single instance, so each stop and restart of the Discoverer reuses the same callback object.
   */
  private final HubDiscoveryListener mDiscoveryListener = new HubDiscoveryListener();

  /**
   * One instance is kept so that restartConnectSDKDiscoverDevice and stopConnectSDKDiscover remove
   * exactly the listener that was added.
   */
  private final ConnectSDKDiscoveryListener connectSDKDiscoveryListener =
      new ConnectSDKDiscoveryListener();
  /**
   * Set to the last description XML that matched the chosen brand in
   * resolveDeviceFromDiscoveredService.
   */
  private String matchedDeviceXml = "";
  /**
   * Main-looper handler that is both the Discoverer's callback handler and the poster of
   * mErrorTimer, so both run on the UI thread.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper());
  // Action to perform when we consider that there are no devices found
  private Runnable mErrorTimer =
      new Runnable() {
        @Override
        public void run() {
          // Runs ERROR_DELAY (250 ms) after restartDiscovery; if nothing has been found by then,
          // the no-devices overlay appears.
          updateErrorStates();
        }
      };
  // Time at which we started up
  private long mStartTime = System.currentTimeMillis();
  /**
   * Registered in onResume for Wi-Fi supplicant, connectivity and Bluetooth state changes; any of
   * them re-evaluates the overlays.
   */
  private final BroadcastReceiver mConnectionChangeReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          long now = System.currentTimeMillis();
          // Intents arriving within IGNORE_INTENT_DELAY of onResume are dropped, such as a sticky
          // broadcast delivered at registration; with a resume at t, an intent at t+150 ms is
          // ignored and one at t+250 ms is handled.
          if (now - mStartTime > IGNORE_INTENT_DELAY) {
            updateErrorStates();
          }
        }
      };

  /** Used to sort devices by name. */
  private final Comparator<DeviceInfo> mComparator =
      new Comparator<DeviceInfo>() {
        // Collator for the default locale, so names sort by language rules rather than by raw
        // character codes.
        Collator mCollator = Collator.getInstance();

        @Override
        public int compare(DeviceInfo info1, DeviceInfo info2) {
          return mCollator.compare(info1.getName(), info2.getName());
        }
      };

  /**
   * Receives Android TV devices from the Discoverer on mHandler's thread and merges each one with
   * any entry that another search already listed at the same IP.
   */
  private class HubDiscoveryListener extends Discoverer.DiscoveryListener {
    @Override
    public void onDiscoveryStarted() {
    }

    @Override
    public void onDiscoveryStopped() {
    }

    @Override
    public void onStartDiscoveryFailed(int error) {
    }

    @Override
    public void onDeviceFound(DeviceInfo device) {
      // Matching is by IP alone, so a TV already listed by ConnectSDK or SSDP and then seen by the
      // Discoverer is treated as the same device.
      String foundIp = Utils.getIpFromUri(device.getUri());
      CustomizedWifiDeviceInfo rediscoveredInfo = null;
      for (final DeviceInfo info : mHubList) {
        final String ip = Utils.getIpFromUri(info.getUri());
        if (ip.equals(foundIp)) {
          try {
            // The cast throws when the same-IP entry is a plain DeviceInfo; the catch then leaves
            // that entry in place, and the break still ends the loop.
            CustomizedWifiDeviceInfo customizedInfo = (CustomizedWifiDeviceInfo) info;
            customizedInfo.setConnectAndroidBasedDevice(true);
            // Removing inside the for-each works only because the break follows right after;
            // another loop iteration would throw ConcurrentModificationException.
            mHubList.remove(info);
            mHubAdapter.notifyDataSetChanged();
            rediscoveredInfo = customizedInfo;
          } catch (Exception e) {
            // ignored
          }
          break;
        }
      }
      // A same-IP customized entry was removed above, so it is re-added here, flagged for
      // Android-based connection, in place of the Discoverer's own object, keeping its stored IP
      // and extra data.
      if (!mHubList.contains(device)) {
        if (rediscoveredInfo != null) {
          // Each '~' in the service name becomes '-', so 'Living~Room' is shown as 'Living-Room'.
          rediscoveredInfo.mServiceName = rediscoveredInfo.mServiceName.replace("~", "-");
          rediscoveredInfo.setConnectAndroidBasedDevice(true);
          mHubAdapter.add(rediscoveredInfo);
        } else {
          mHubAdapter.add(device);
        }
        // Sorting after each add keeps the list alphabetical through mComparator.
        mHubAdapter.sort(mComparator);
        mHubAdapter.notifyDataSetChanged();
        // The count may have just gone from zero to one, so the overlays are re-evaluated and the
        // no-devices screen can give way to the list.
        updateErrorStates();
        mListener.onDevicesUpdated();
      }
    }

    @Override
    public void onDeviceLost(DeviceInfo device) {
      // remove returns false for a device that was never listed, so lost events for unknown
      // devices cause no UI update; when the last entry goes, the no-devices overlay comes back.
      if (mHubList.remove(device)) {
        // The hub list has changed.
        mHubAdapter.notifyDataSetChanged();
        updateErrorStates();
        mListener.onDevicesUpdated();
      }
    }
  }

  /** Listener for discover events. */
  public interface Listener {

    /**
     * Called when a device is selected.
     *
     * @param device the device that was selected.
     */
    public void onDeviceSelected(DeviceInfo device);

    /** Called when a list of devices is updated. */
    public void onDevicesUpdated();

    /** Called when no devices are found. */
    public void onNoDevices();

    /** Called when there is no network connectivity. */
    public void onNoConnectivity();
  }

  /**
   * Binds the fragment to its host and builds the adapter; every later lifecycle method relies on
   * the fields set here.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      // A host that is not an Orchestrator makes this cast throw; the exception is rethrown with a
      // message naming the required interface.
      orchestrator = (Orchestrator) context;
      mContext = context;
      // The default remote is installed on the orchestrator at once, so the Android-based remote
      // is active until connectToRemoteAddress swaps in a brand remote.
      defaultRemoteControl = new AndroidBasedSmartRemote(context);
      orchestrator.setRemoteControl(defaultRemoteControl);
      mListener = defaultRemoteControl.getCustomizedDeviceListListener();
    } catch (ClassCastException e) {
      // The hosting activity does not implement the required Orchestrator interface.
      throw new ClassCastException(context.toString() + " must implement Orchestrator");
    }

    // The -1 layout id is not used by the list, because getView is overridden and inflates
    // list_item_hub itself.
    mHubAdapter =
        new ArrayAdapter<DeviceInfo>(context, -1, mHubList) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a row is inflated only when the ListView offers none.
            if (convertView == null) {
              convertView =
                  LayoutInflater.from(parent.getContext())
                      .inflate(R.layout.list_item_hub, parent, false);
            }
            LinearLayout deviceItem = (LinearLayout) convertView;
            TextView deviceName = deviceItem.findViewById(R.id.list_item_hub);
            TextView deviceIp = deviceItem.findViewById(R.id.list_item_hub_ip);
            deviceName.setText(getItem(position).getName());
            DeviceInfo currentDeviceInfo = getItem(position);
            // Customized entries carry their own IP, while Discoverer entries only have a URI,
            // from which the IP is parsed.
            if (currentDeviceInfo instanceof CustomizedWifiDeviceInfo) {
              CustomizedWifiDeviceInfo info = (CustomizedWifiDeviceInfo) currentDeviceInfo;
              deviceIp.setText(info.getIp());
            } else {
              deviceIp.setText(Utils.getIpFromUri(currentDeviceInfo.getUri()));
            }

            return convertView;
          }
        };
    // Used only to read the Wi-Fi enabled state and the SSID for the overlay texts.
    mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_connect, container, false);

    mHubListLinearLayout = view.findViewById(R.id.list_item_hub_container);

    mHubListView = view.findViewById(R.id.hubs);
    // The adapter comes from onAttach, so entries found before the view existed appear at once.
    mHubListView.setAdapter(mHubAdapter);
    mHubListView.setOnItemClickListener(
        new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DeviceInfo info = mHubAdapter.getItem(position);
            // Customized entries go through the brand remote unless the original type is DEFAULT;
            // Discoverer entries always use the Android-based remote.
            if (info instanceof CustomizedWifiDeviceInfo) {
              if (RemoteType.DEFAULT.equals(orchestrator.getOriginalRemoteType())) {
                connectAndroidDeviceType(info);
              } else {
                connectSpecificDeviceType((CustomizedWifiDeviceInfo) info);
              }
            } else {
              connectAndroidDeviceType(info);
            }
          }
        });

    mNoWifiErrorOverlay = view.findViewById(R.id.no_wifi_error_overlay);
    mNoDevicesErrorOverlay = view.findViewById(R.id.no_devices_error_overlay);
    mNoDevicesErrorOverlay.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Tapping the no-devices overlay clears the list and restarts every search.
            restartDiscovery();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.refresh), Toast.LENGTH_SHORT).show();
          }
        });
    mWifiSettingsButton = view.findViewById(R.id.no_wifi_error_button);
    mWifiSettingsButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The no-Wi-Fi overlay's button opens the system Wi-Fi settings.
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivity(intent);
          }
        });
    mNoWifiHint = view.findViewById(R.id.no_wifi_error_hint);
    mNoDevicesHint = view.findViewById(R.id.no_devices_error_hint);
    mNoDevicesStatus = view.findViewById(R.id.no_devices_error_status);
    textCannotFindDevice = view.findViewById(R.id.text_cannot_find_device);

    // For Vestel, Toshiba and Haier the link only shows a waiting message and gets no click
    // handler, so manual IP entry is not offered for them.
    if (VESTEL_TYPES.contains(orchestrator.getRemoteType())) {
      String pleaseWaitToSearchDevices =
          getResources().getString(R.string.please_wait_searching_devices);
      textCannotFindDevice.setText(pleaseWaitToSearchDevices);
    } else {
      // The dialog is built once per view creation and the same instance is shown on every tap.
      AlertDialog manuallyConnectDialog = getManuallyConnectDialog();
      textCannotFindDevice.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              manuallyConnectDialog.show();
              manuallyConnectDialog.setCancelable(false);
            }
          });
    }
    return view;
  }

  /**
   * Stores DEFAULT as the remote type before handing the device to the Android-based listener, so
   * later code sees the default type even when a brand was chosen.
   */
  private void connectAndroidDeviceType(DeviceInfo deviceInfo) {
    orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
    mListener.onDeviceSelected(deviceInfo);
  }

  /**
   * Builds the manual IP dialog; its Connect button passes the typed text on with the fixed name
   * '(Added manually)'.
   */
  private AlertDialog getManuallyConnectDialog() {
    FragmentActivity activity = getActivity();
    View view =
        LayoutInflater.from(activity).inflate(R.layout.dialog_manually_connect, null);
    final EditText ipAddressInput =
            view.findViewById(R.id.row_manually_input_edit_text);
    Button connectManually = view.findViewById(R.id.connect_manually);
    Button cancelDialog = view.findViewById(R.id.cancel_dialog);
    AlertDialog.Builder dialog =
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
    dialog.setCancelable(false);
    dialog.setView(view);
    final AlertDialog manuallyConnectDialog = dialog.create();
    connectManually.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                String ipAddress = String.valueOf(ipAddressInput.getText());
                // The dialog closes before validation, so an invalid IP is reported by a snackbar
                // after the dialog is gone.
                manuallyConnectDialog.cancel();
                connectManuallyAndUpdateLayout(ipAddress, "(Added manually)", getView());
              }
            });
    cancelDialog.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                manuallyConnectDialog.cancel();
              }
            });

    dialog.setCancelable(false);
    dialog.setView(view);
    return manuallyConnectDialog;
  }

  /**
   * Builds a connection error dialog whose report button opens an email chooser, with a subject
   * made of the app name and the connection error string.
   */
  private AlertDialog getConnectionErrorDialog() {
    FragmentActivity activity = getActivity();
    View errDialog =
            LayoutInflater.from(activity).inflate(R.layout.dialog_connection_error, null);
    Button reportErr = errDialog.findViewById(R.id.report_connection_err);
    Button cancelDialog = errDialog.findViewById(R.id.cancel_err_dialog);
    AlertDialog.Builder dialog =
            new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
    dialog.setCancelable(false);
    dialog.setView(errDialog);
    final AlertDialog connectionErrorDialog = dialog.create();
    reportErr.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                String appName = getString(R.string.app_name);
                String emailSubject = appName + " - " + getString(R.string.app_email_subject_connection_err);
                String emailText = "Error with: " + getString(R.string.app_name);
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                // The mailto ACTION_SENDTO selector limits the chooser to email apps, while the
                // ACTION_SEND intent carries the recipient, subject and body.
                sendIntent.setSelector(emailIntent);
                startActivity(Intent.createChooser(sendIntent, "Send email..."));
                connectionErrorDialog.cancel();
              }
            });
    cancelDialog.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                connectionErrorDialog.cancel();
              }
            });

    dialog.setCancelable(false);
    dialog.setView(errDialog);
    return connectionErrorDialog;
  }

  /**
   * Validates the typed IP and shows a wait snackbar; 250 ms later it either connects with the
   * brand remote or passes the device to the Android-based listener.
   */
  private void connectManuallyAndUpdateLayout(String ip, String name, View view) {
    boolean isIpEmpty = "".equals(ip);
    boolean isInvalidIp = !Utils.isValidIPAddress(ip);
    // Empty or invalid input stops here with a long snackbar, and no connection is attempted.
    if (isIpEmpty | isInvalidIp) {
      String invalidIPAddress =
          getResources().getString(R.string.invalid_ip_address);
      Snackbar.make(view, invalidIPAddress, Snackbar.LENGTH_LONG)
          .setAction("No action", null)
          .show();
      return;
    }
    String pleaseWaitToTryToConnect =
        getResources().getString(R.string.please_wait_trying_to_connect);
    Snackbar.make(view, pleaseWaitToTryToConnect, Snackbar.LENGTH_SHORT)
            .setAction("No action", null)
            .show();
    // The connection starts ERROR_DELAY (250 ms) later on the main thread.
    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        RemoteType remoteType = orchestrator.getOriginalRemoteType();
        String value = remoteType.getValue();
        // Brand types connect with no device info, so the Vestel and Hisense service-location
        // setup in connectToRemoteAddress is skipped for typed IPs.
        if(!RemoteType.DEFAULT.getValue().equals(value)) {
          connectToRemoteAddress(ip, name, null);
        } else {
          CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(ip, name);
          mListener.onDeviceSelected(deviceInfo);
        }
      }
    }, ERROR_DELAY);
  }

  /**
   * Same IP check as for typed input, applied to the stored IP of the tapped entry.
   */
  private void connectSpecificDeviceType(CustomizedWifiDeviceInfo deviceInfo) {
    View view = getView();
    String ip = deviceInfo.getIp();
    boolean isIpEmpty = "".equals(ip);
    boolean isInvalidIp = !Utils.isValidIPAddress(ip);
    if (isIpEmpty | isInvalidIp) {
      String connectFailedHint =
              getResources().getString(R.string.invalid_ip_address);
      Snackbar.make(view, connectFailedHint, Snackbar.LENGTH_LONG)
          .setAction("No action", null)
          .show();
      return;
    }
    connectToRemoteAddressByDevice(deviceInfo);
  }

  private void connectToRemoteAddressByDevice(CustomizedWifiDeviceInfo deviceInfo) {
    String ip = deviceInfo.getIp();
    String deviceName = deviceInfo.getName().toString();
    connectToRemoteAddress(ip, deviceName, deviceInfo);
  }

  /**
   * Builds a fresh remote for the original type, makes it the orchestrator's active remote,
   * applies device-specific service data and connects with the retry and fallback callback.
   */
  private void connectToRemoteAddress(String ip, String deviceName,
                                      CustomizedWifiDeviceInfo deviceInfo) {
    View view = getView();
    FragmentActivity activity = getActivity();
    RemoteType remoteType = orchestrator.getOriginalRemoteType();
    IRemoteControl remote = Utils.getRemoteControl(remoteType);
    remote.setDeviceName(deviceName);
    orchestrator.setRemoteControl(remote);
    // Vestel-family remotes take the description location, and the port only together with the
    // location XML from ConnectSDK; the casts require Utils.getRemoteControl to return a
    // VestelRemote for these types.
    if (deviceInfo != null && VESTEL_TYPES.contains(remoteType)) {
      String serviceLocation = deviceInfo.getServiceLocation();
      if (serviceLocation != null) {
        ((VestelRemote) remote).setServiceLocation(serviceLocation);
      }
      String serviceLocationXML = deviceInfo.getServiceLocationXML();
      if (serviceLocationXML != null) {
        ((VestelRemote) remote).setPort(deviceInfo.getVestelPort());
        ((VestelRemote) remote).setServiceLocationXML(serviceLocationXML);
      }
    }

      // Hisense needs only the location XML; the cast requires Utils.getRemoteControl to return an
      // MqttRemote for HISENSE.
      if (deviceInfo != null
              && RemoteType.HISENSE.equals(remoteType)) {
          String serviceLocationXML = deviceInfo.getServiceLocationXML();
      if (serviceLocationXML != null) {
        ((MqttRemote) remote).setServiceLocationXml(serviceLocationXML);
      }
    }
    final ICallback connectFinishCallback = getOnConnectFinishCallback(ip, view, activity, remote);
    remote.connect(ip, mContext, connectFinishCallback);
  }

  /**
   * One callback object serves the first attempt, every retry and each fallback remote, since all
   * of them pass this, so the snackbar and the original remote's retry counter are shared across
   * the whole chain.
   */
  private ICallback getOnConnectFinishCallback(String ip, View view, Activity activity,
                                               IRemoteControl remote) {
    // Read once, so the fallback steps still follow the originally selected brand after
    // setRemoteType later changes the stored type.
    final RemoteType remoteType = orchestrator.getOriginalRemoteType();
    return new ICallback() {
        // A single snackbar, built on the view captured at connect time, is reused for the
        // progress and error texts.
        Snackbar snackbar =
                  Snackbar.make(view, "", Snackbar.LENGTH_LONG)
                          .setAction("No action", null);
      @Override
      public void onSuccess() {
        final NavController navigation = orchestrator.getNavigation();
        final NavDestination currentDestination = navigation.getCurrentDestination();
        if(snackbar!=null&&snackbar.isShown()) {
          snackbar.dismiss();
        }
        // Navigation is posted to the UI thread, since the callback is not assumed to arrive
        // there.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The next screen depends on where the user is: connect opened from the touchpad
            // returns there with action_nav_connect_to_nav_touchpad, connect opened from the
            // remote or pairing goes to the remote, and any other destination leads to remote
            // selection.
            if (currentDestination != null) {
              if (currentDestination.getId() == R.id.action_nav_remote_to_nav_connect) {
                navigation.navigate(R.id.action_nav_connect_to_nav_remote);
                return;
              } else if (currentDestination.getId() ==
                      R.id.nav_connect_from_nav_remote) {
                navigation.navigate(R.id.action_nav_connect_to_nav_remote);
                return;
              } else if (currentDestination.getId() ==
                      R.id.nav_connect_from_nav_touchpad) {
                navigation.navigate(R.id.action_nav_connect_to_nav_touchpad);
                return;
              } else if (currentDestination.getId() ==
                      R.id.nav_remote) {
                navigation.navigate(R.id.nav_remote);
                return;
              } else if (currentDestination.getId() ==
                      R.id.nav_pairing) {
                navigation.navigate(R.id.action_nav_pairing_to_nav_remote);
                return;
              } else {
                navigation.navigate(R.id.action_nav_connect_to_choose_remote);
              }
            }
          }
        });

      }

      @Override
      public void onFailure() {
        final NavController navigation = orchestrator.getNavigation();
        final NavDestination currentDestination = navigation.getCurrentDestination();
        // A failure on the pairing screen skips all retries and fallbacks.
        if (currentDestination != null) {
          if (currentDestination.getId() ==
                  R.id.nav_pairing) {
            recoverFromPairingFailure();
            return;
          }
        }
          if ((remote.getConnectionRetries() < CONNECTION_RETRIES)) {
              retryConnection();
          } else if (remote.getConnectionRetries() == CONNECTION_RETRIES) {
              if (RemoteType.TOSHIBA.equals(remoteType)) {
                  fallbackMqttConnectionRetry();
              } else if (ROKU_TYPES_AS_SECONDARY.contains(remoteType)) {
                  fallbackRokuConnectionRetry();
              } else {
                  fallbackAndroidBasedConnectionRetry();
              }
          } else if ((RemoteType.TOSHIBA.equals(remoteType) ||
                  ROKU_TYPES_AS_SECONDARY.contains(remoteType))
                  && remote.getConnectionRetries() == (CONNECTION_RETRIES + 1)) {
              fallbackAndroidBasedConnectionRetry();
          } else {
              resetConnectionSettings();
          }
      }

        // Gives up: clears both retry counters, restores the original type and the default remote,
        // then shows the error snackbar.
        private void resetConnectionSettings() {
            remote.resetConnectionRetries();
            // The original type is restored because fallbackAndroidBasedConnectionRetry may have
            // stored DEFAULT.
            orchestrator.setRemoteType(remoteType.getValue());
            defaultRemoteControl.resetConnectionRetries();
            orchestrator.setRemoteControl(defaultRemoteControl);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        String somethingWentWrong =
                                getResources().getString(R.string.something_went_wrong);
                        snackbar.setText(somethingWentWrong);
                        snackbar.show();
                    }
                }
            });
        }

        // Same reset as resetConnectionSettings, then it leaves the pairing screen with a back
        // press before showing the error.
        private void recoverFromPairingFailure() {
            remote.resetConnectionRetries();
            orchestrator.setRemoteType(remoteType.getValue());
            defaultRemoteControl.resetConnectionRetries();
            orchestrator.setRemoteControl(defaultRemoteControl);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is looked up again inside the runnable; it is null once the
                    // fragment has detached, and then the back press is skipped.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    if(snackbar!=null) {
                        if(snackbar.isShown()) {
                            snackbar.dismiss();
                        }
                        String somethingWentWrong =
                                getResources().getString(R.string.something_went_wrong);
                        snackbar.setText(somethingWentWrong);
                        snackbar.show();
                    }
                }
            });
        }

        // Bumps the original remote's counter first, so the next failure lands on the count-6
        // branch; the MQTT remote reports back through this same callback.
        private void fallbackMqttConnectionRetry() {
            remote.updateConnectionRetries();
            // Requires Utils.getRemoteControl(HISENSE) to return an MqttRemote.
            MqttRemote mqttRemote = (MqttRemote) Utils.getRemoteControl(RemoteType.HISENSE);
            orchestrator.setRemoteControl(mqttRemote);
            mqttRemote.connect(ip, mContext, this);
        }

        private void fallbackRokuConnectionRetry() {
            // Same counter bump as the MQTT fallback; the Roku remote's result also comes back to
            // this callback.
            remote.updateConnectionRetries();
            RokuRemote rokuRemote = (RokuRemote) Utils.getRemoteControl(RemoteType.ROKU);
            orchestrator.setRemoteControl(rokuRemote);
            rokuRemote.connect(ip, mContext, this);
        }

        // After the counter bump it stores DEFAULT and, on the UI thread, reselects the device
        // through a new Android-based remote whose connection result reports to this callback.
        private void fallbackAndroidBasedConnectionRetry() {
            remote.updateConnectionRetries();
            final AndroidBasedSmartRemote androidBasedSmartRemote = new AndroidBasedSmartRemote(mContext);
            androidBasedSmartRemote.setConnectionCallback(this);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    orchestrator.setRemoteType(RemoteType.DEFAULT.getValue());
                    // The device is rebuilt from the failing remote's stored IP and name, because
                    // no list entry is available here.
                    CustomizedWifiDeviceInfo deviceInfo =
                            new CustomizedWifiDeviceInfo(remote.getDeviceIp(),
                                    remote.getDeviceName());
                    orchestrator.setRemoteControl(androidBasedSmartRemote);
                    androidBasedSmartRemote.getCustomizedDeviceListListener()
                            .onDeviceSelected(deviceInfo);
                }
            });
        }

        // Reconnects the same remote and shows the connect_attempt text followed by the updated
        // count; after the third retry the snackbar ends in 3.
        private void retryConnection() {
            remote.updateConnectionRetries();
            Context context = mContext;
            if (context == null) {
                context = getContext();
            }
            remote.connect(ip, context, this);
            final String connect_attempt
                    = getResources().getString(R.string.connect_attempt);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(snackbar!=null) {
                        snackbar.setText(connect_attempt +
                                remote.getConnectionRetries());
                        snackbar.show();
                    }
                }
            });
        }
    };
  }

  /**
   * A new Discoverer is made on each start because onStop destroys the previous one; discover()
   * then starts ConnectSDK and, for brand types, SSDP.
   */
  @Override
  public void onStart() {
    super.onStart();
    mDiscoverer = new Discoverer(getActivity());
    discover();
  }


  /**
   * First-time ConnectSDK setup registers the default device types before starting; any exception
   * is printed, and discovery then simply does not run.
   */
  private void startConnectSDKDiscoverDevice() {
    try {
      connectSDKDiscoveryManager = DiscoveryManager.getInstance();
      connectSDKDiscoveryManager.addListener(connectSDKDiscoveryListener);
      connectSDKDiscoveryManager.registerDefaultDeviceTypes();
      // Pairing on
      connectSDKDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
      connectSDKDiscoveryManager.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The listener is removed and added again around the stop and start, keeping its registrations
   * balanced across restarts.
   */
  private void restartConnectSDKDiscoverDevice() {
    try {
      connectSDKDiscoveryManager.removeListener(connectSDKDiscoveryListener);
      connectSDKDiscoveryManager.stop();
      connectSDKDiscoveryManager.addListener(connectSDKDiscoveryListener);
      connectSDKDiscoveryManager.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Used by onStop; unlike pauseConnectSDKDiscover it also detaches the listener, so no results
   * arrive until the next restart.
   */
  private void stopConnectSDKDiscover() {
    try {
      connectSDKDiscoveryManager.removeListener(connectSDKDiscoveryListener);
      connectSDKDiscoveryManager.stop();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Used by onPause: it stops scanning but keeps the listener attached, and onResume's
   * restartDiscovery starts it again.
   */
  private void pauseConnectSDKDiscover() {
    try {
      connectSDKDiscoveryManager.stop();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Does nothing while no original remote type is set. ConnectSDK always runs; SSDP is added only
   * for a type other than DEFAULT, with the type's value used as the brand keyword.
   */
  private void discover() {
    RemoteType originalRemoteType = orchestrator.getOriginalRemoteType();
    if (originalRemoteType == null) {
      return;
    }

    String value = originalRemoteType.getValue();
    if (connectSDKDiscoveryManager == null) {
      startConnectSDKDiscoverDevice();
    } else {
      restartConnectSDKDiscoverDevice();
    }
    if (!RemoteType.DEFAULT.getValue().equals(value)) {
      customDiscover(value);
    }
  }

  /**
   * Needs an attached activity, because found devices are posted to its UI thread.
   */
  private void customDiscover(final String remoteManufacture) {
    final Activity activity = this.getActivity();
    if (activity == null) {
      return;
    }
    // The client of the previous discovery is stopped, so only one searches at a time.
    if (ssdpClient != null) {
      ssdpClient.stopDiscovery();
    }
    ssdpClient = SsdpClient.create();
    // No service type is set on the request here, and devices are filtered afterwards by their
    // fetched description XML.
    ssdpClient.discoverServices(
        SsdpRequest.builder().build(),
        new DiscoveryListener() {
          @Override
          public void onServiceDiscovered(SsdpService discoveredService) {
            if (discoveredService == null) {
              return;
            }
            SsdpResponse ssdpResponse = discoveredService.getOriginalResponse();
            if (ssdpResponse == null || ssdpResponse.getHeaders() == null) {
              return;
            }
            final InetAddress remoteIp = discoveredService.getRemoteIp();
            // Resolution fetches XML over the network from the SSDP listener callback, and UI
            // changes are posted to the activity later by addSpecificDeviceToAdapter.
            resolveDeviceFromDiscoveredService(
                discoveredService, remoteIp, remoteManufacture, activity);
          }

          @Override
          public void onServiceAnnouncement(SsdpServiceAnnouncement serviceAnnouncement) {}

          @Override
          public void onFailed(Exception exception) {}
        });
  }

  private void resolveDeviceFromDiscoveredService(
      SsdpService discoveredService,
      InetAddress address,
      String remoteManufacture,
      Activity activity) {
    final String ip = address.getHostAddress();
    // getHostName may do a reverse DNS lookup; its result is only the fallback name.
    final String hostName = discoveredService.getRemoteIp().getHostName();
    final String location = discoveredService.getLocation();
    // Starts empty, so a failed download leaves XML that matches no brand and the name falls back
    // to the host name; a null or malformed location throws MalformedURLException, an IOException,
    // and is caught too.
    String xml = "";
    try {
      xml = Utils.getXml(new URL(location));
    } catch (IOException e) {
      e.printStackTrace();
    }
    final String deviceFriendlyName = fetchFriendlyName(xml, hostName);
    // Vestel-family types accept a device whose XML names either the chosen brand or Vestel, and
    // the analytics event records which one matched; the location URL, not the XML, is stored
    // here.
    if (VESTEL_TYPES.contains(orchestrator.getOriginalRemoteType())) {
      String lowerCaseXml = xml.toLowerCase();
      if (lowerCaseXml.contains(remoteManufacture.toLowerCase())
          || lowerCaseXml.contains(RemoteType.VESTEL.getValue())) {
        FirebaseAnalytics firebaseAnalyticsInstance = orchestrator.getFirebaseAnalyticsInstance();
        Bundle bundle = new Bundle();
        final String description;
        if (lowerCaseXml.contains(remoteManufacture.toLowerCase())) {
          description = "type exist";
          EventsHelper.saveLogEvent(
              firebaseAnalyticsInstance, bundle, "init_settings_event", description, "true");
        } else {
          description = "vestel exist";
          EventsHelper.saveLogEvent(
              firebaseAnalyticsInstance, bundle, "init_settings_event", description, "true");
        }
        matchedDeviceXml = xml;
        addSpecificDeviceToAdapter(ip, deviceFriendlyName, remoteManufacture, activity, location);
      }
    } else if (xml.toLowerCase().contains(remoteManufacture.toLowerCase())) {
      matchedDeviceXml = xml;
      addSpecificDeviceToAdapter(ip, deviceFriendlyName, remoteManufacture, activity, xml);
    } else if (RemoteType.SKY.getValue().equals(remoteManufacture)) {
      addDeviceIfOpenPorts(ip, deviceFriendlyName, remoteManufacture, activity,
              SkyQRemote.AVAILABLE_PORTS);
    }
  }

  /**
   * Scans each port separately with a 1 s TCP timeout; every open port triggers an add, and
   * duplicates are rejected by name in addSpecificDeviceToAdapter.
   */
  private void addDeviceIfOpenPorts(final String ip, final String friendlyName,
                                    final String remoteManufacture, final Activity activity,
                                    int[] ports) {
    for (final int port : ports) {
      try {
        PortScan.onAddress(ip)
                .setTimeOutMillis(1000)
                .setPort(port)
                .setMethodTCP()
                .doScan(new PortScan.PortListener() {
                  @Override
                  public void onResult(int portNo, boolean isOpen) {
                    if (isOpen) {
                      addSpecificDeviceToAdapter(ip, friendlyName, remoteManufacture, activity);
                    }
                  }

                  @Override
                  public void onFinished(ArrayList<Integer> openPorts) {

                  }
                });
      } catch (UnknownHostException e) {
        // onAddress throws this for a host string that cannot be resolved; that port is skipped
        // and the loop continues.
        e.printStackTrace();
      }
    }
  }

  /**
   * Variant for devices found without a description location.
   */
  private void addSpecificDeviceToAdapter(
      final String ip,
      final String friendlyName,
      final String remoteManufacture,
      final Activity activity) {
    addSpecificDeviceToAdapter(ip, friendlyName, remoteManufacture, activity, null);
  }

  private void addSpecificDeviceToAdapter(
      final String ip,
      final String friendlyName,
      final String remoteManufacture,
      final Activity activity,
      String serviceLocation) {
    // The display name is the capitalized brand value, ' - ' and the friendly name.
    final CustomizedWifiDeviceInfo wifiDeviceInfo =
        new CustomizedWifiDeviceInfo(ip, Utils.capitalize(remoteManufacture) + " - " + friendlyName);
    // Hisense keeps the value as location XML, later read by MqttRemote; every other brand stores
    // it as a location URL, later read by VestelRemote.
    if (serviceLocation != null) {
      if (RemoteType.HISENSE.getValue().equals(remoteManufacture)) {
        wifiDeviceInfo.setServiceLocationXML(serviceLocation);
      } else {
        wifiDeviceInfo.setServiceLocation(serviceLocation);
      }
    }
    // The equals check runs on the calling thread; the name check inside the runnable runs on the
    // UI thread where the list changes, so a second result with the same name is rejected there.
    if (!mHubList.contains(wifiDeviceInfo)) {
      activity.runOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              if (isDeviceAlreadyDiscovered(wifiDeviceInfo)) {
                return;
              }
              mHubAdapter.add(wifiDeviceInfo);
              mHubAdapter.sort(mComparator);
              mHubAdapter.notifyDataSetChanged();
              updateErrorStates();
              mListener.onDevicesUpdated();
            }
          });
    }
  }

  /**
   * Case-insensitive substring test: a new entry counts as known when its name contains any listed
   * name, so 'Sky - Living Room' is rejected when 'sky - living' is already listed. The second
   * pass over the adapter skips null items and names.
   */
  private boolean isDeviceAlreadyDiscovered(CustomizedWifiDeviceInfo wifiDeviceInfo) {
    for (DeviceInfo info : mHubList) {
      final String locatedDeviceName = wifiDeviceInfo.getName().toString().toLowerCase();
      final String displayedDeviceName = info.getName().toString().toLowerCase();
      if (locatedDeviceName.contains(displayedDeviceName)) {
        return true;
      }
    }

    for (int i = 0; i < mHubAdapter.getCount(); i++) {
      DeviceInfo item = mHubAdapter.getItem(i);
      if (item == null || item.getName() == null) {
        continue;
      }
      final String locatedDeviceName = wifiDeviceInfo.getName().toString().toLowerCase();
      final String displayedDeviceName = item.getName().toString().toLowerCase();
      if (locatedDeviceName.contains(displayedDeviceName)) {
        return true;
      }
    }
    return false;
  }

  private String fetchFriendlyName(String xml, String hostName) {
    // Greedy, line-bound match: it takes the text from the first <friendlyName> to the last
    // </friendlyName> on one line, so '<friendlyName>TV</friendlyName>' gives 'TV'; with no match,
    // including empty XML, the host name is used.
    String friendlyNameTag = "<friendlyName>(.*)</friendlyName>";
    Pattern pattern = Pattern.compile(friendlyNameTag);
    Matcher matcher = pattern.matcher(xml);
    String deviceFriendlyName;
    if (matcher.find()) {
      deviceFriendlyName = matcher.group(1);
    } else {
      deviceFriendlyName = hostName;
    }
    return deviceFriendlyName;
  }

  /**
   * Reverses onStart: destroys the Discoverer, detaches and stops ConnectSDK and stops SSDP; the
   * list itself stays until the next restartDiscovery.
   */
  @Override
  public void onStop() {
    mDiscoverer.destroy();
    mDiscoverer = null;
    stopConnectSDKDiscover();
    if (ssdpClient != null) {
      ssdpClient.stopDiscovery();
    }
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Make sure to not handle intents we got before this
    mStartTime = System.currentTimeMillis();

    // Register for future change intents
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
    intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    getActivity().registerReceiver(mConnectionChangeReceiver, intentFilter);

    // Overlays are cleared first, and restartDiscovery's delayed check brings them back if nothing
    // is found within 250 ms.
    dismissErrorScreen();
    restartDiscovery();
  }

  @Override
  public void onPause() {
    // All steps share one try: if any step throws, the later ones are skipped and the exception is
    // discarded.
    try {
      mDiscoverer.stopDiscovery();
      pauseConnectSDKDiscover();
      getActivity().unregisterReceiver(mConnectionChangeReceiver);
      // Cancels a pending no-devices check so it does not run while the fragment is paused.
      mHandler.removeCallbacks(mErrorTimer);
    } catch (Exception e) {

    }
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Clears the list, restarts the Discoverer with mHandler so its callbacks arrive on the main
   * thread, schedules the error check and reruns ConnectSDK and SSDP; mDiscoverer must exist, so
   * this works only between onStart and onStop.
   */
  public void restartDiscovery() {
    mHubList.clear();
    mHubAdapter.notifyDataSetChanged();
    mListener.onDevicesUpdated();
    mDiscoverer.stopDiscovery();
    mDiscoverer.startDiscovery(mDiscoveryListener, mHandler);
    // Each call posts another check; the check only re-decides the overlays, so extra runs repeat
    // the same decision.
    mHandler.postDelayed(mErrorTimer, ERROR_DELAY);
    discover();
  }

  /**
   * Three states: no network that allows discovery shows the no-Wi-Fi overlay, an empty adapter
   * shows the no-devices overlay, otherwise the list. With Wi-Fi up and zero devices after 250 ms,
   * onNoDevices fires. A detached fragment is skipped.
   */
  private void updateErrorStates() {
    Activity activity = getActivity();
    if (activity == null) {
      return;
    }
    if (!NetworkHelper.canDiscover(activity)) {
      showNoWifiErrorOverlay(activity);
      mListener.onNoConnectivity();
    } else if (mHubAdapter == null || mHubAdapter.getCount() <= 0) {
      showNoDevicesErrorOverlay(activity);
      mListener.onNoDevices();
    } else {
      dismissErrorScreen();
    }
  }

  /**
   * Hides the list, the link and the no-devices overlay. The hint mentions Bluetooth only when the
   * device supports it but it is off, and the button asks to connect when Wi-Fi is on and to
   * enable it when it is off.
   */
  private void showNoWifiErrorOverlay(Context context) {
    if (context == null) {
      return;
    }
    mHubListLinearLayout.setVisibility(View.GONE);
    mHubListView.setVisibility(View.GONE);
    mNoDevicesErrorOverlay.setVisibility(View.GONE);
    textCannotFindDevice.setVisibility(View.GONE);
    mNoWifiErrorOverlay.setVisibility(View.VISIBLE);

    String hint = "";
    if (NetworkHelper.isBluetoothPossible(context)
        && !NetworkHelper.isBluetoothAvailable(context)) {
      hint = context.getResources().getString(R.string.searching_for_devices_bluetooth_off_hint);
    }
    mNoWifiHint.setText(hint);

    int resId;
    if (mWifiManager != null && mWifiManager.isWifiEnabled()) {
      resId = R.string.action_connect_wifi;
    } else {
      resId = R.string.action_enable_wifi;
    }
    mWifiSettingsButton.setText(context.getResources().getString(resId));
  }

  /**
   * The status names where the search runs: the network with or without Bluetooth, or Bluetooth
   * alone when offline; offline with Bluetooth unavailable switches to the no-Wi-Fi overlay
   * instead.
   */
  private void showNoDevicesErrorOverlay(Context context) {
    if (context == null) {
      return;
    }
    mHubListLinearLayout.setVisibility(View.GONE);
    mHubListView.setVisibility(View.GONE);
    mNoDevicesErrorOverlay.setVisibility(View.VISIBLE);
    textCannotFindDevice.setVisibility(View.VISIBLE);
    mNoWifiErrorOverlay.setVisibility(View.GONE);

    String status;
    String hint;
    if (NetworkHelper.isConnectedToNetwork(context)) {
      String networkName = null;
      if (NetworkHelper.isConnectedToWifi(context)) {
        if (mWifiManager != null) {
          WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
          if (wifiInfo != null) {
            // WifiManager returns the SSID in double quotes when it decodes as UTF-8, so the
            // quotes are stripped for display.
            networkName = removeDoubleQuotes(wifiInfo.getSSID());
          }
        }
      } else if (NetworkHelper.isConnectedToEthernet(context)) {
        networkName = context.getResources().getString(R.string.searching_for_devices_ethernet);
      }
      // Covers a missing SSID and a connection that is neither Wi-Fi nor Ethernet.
      if (TextUtils.isEmpty(networkName)) {
        networkName =
            context.getResources().getString(R.string.searching_for_devices_unknown_wifi);
      }

      if (NetworkHelper.isBluetoothAvailable(context)) {
        status =
            context.getResources().getString(R.string.searching_for_devices_on_network_and_bluetooth)
                + "\n- "
                + context.getResources().getString(R.string.click_to_refresh)
                + " -";
        hint = context.getResources().getString(R.string.searching_for_devices_hint);
      } else {
        status =
            context.getResources().getString(R.string.searching_for_devices_on_network)
                + "\n- "
                + context.getResources().getString(R.string.click_to_refresh)
                + " -";
        hint =
            context.getResources().getString(R.string.searching_for_devices_bluetooth_off_hint);
      }
    } else {
      if (!NetworkHelper.isBluetoothAvailable(context)) {
        showNoWifiErrorOverlay(context);
        return;
      }
      status = context.getResources().getString(R.string.searching_for_devices_on_bluetooth);
      hint =
          context.getResources().getString(R.string.searching_for_devices_wifi_off_hint);
    }
    mNoDevicesStatus.setText(status);
    mNoDevicesHint.setText(hint);
  }

  /**
   * Shows the list and the manual link and hides both overlays; it is called on resume and
   * whenever devices are present.
   */
  private void dismissErrorScreen() {
    mHubListLinearLayout.setVisibility(View.VISIBLE);
    mHubListView.setVisibility(View.VISIBLE);
    textCannotFindDevice.setVisibility(View.VISIBLE);
    mNoDevicesErrorOverlay.setVisibility(View.GONE);
    mNoWifiErrorOverlay.setVisibility(View.GONE);
  }

  /**
   * Strips one pair of quotes only when both ends are quotes and the length is at least 2:
   * '"Home"' becomes 'Home', '"Home' stays as is, and '""' becomes empty.
   */
  private static String removeDoubleQuotes(String string) {
    if (string == null) {
      return null;
    }
    final int length = string.length();
    if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
      return string.substring(1, length - 1);
    }
    return string;
  }

  /**
   * Adds ConnectSDK devices as customized entries, skipping any IP already listed; for
   * Vestel-family and Hisense types it attaches the DIAL service's location XML and port when that
   * XML mentions Vestel or the brand.
   */
  private class ConnectSDKDiscoveryListener implements DiscoveryManagerListener {

    @Override
    public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
      Log.i("TAG", "found device");
      for (DeviceInfo info : mHubList) {
        final String ipAddress = device.getIpAddress();
        // IP check: a TV first listed by the Discoverer blocks its ConnectSDK entry, keeping the
        // Android TV entry.
        if (Utils.getIpFromUri(info.getUri()).equals(ipAddress)) {
          return;
        }
      }
      CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(device);
      DeviceService deviceService = device.getServiceByName("DIAL");
      final RemoteType remoteType = orchestrator.getOriginalRemoteType();
      if (VESTEL_TYPES.contains(remoteType) || RemoteType.HISENSE.equals(remoteType)) {
        if (deviceService != null) {
          ServiceDescription serviceDescription = deviceService.getServiceDescription();
          if (serviceDescription != null) {
            String locationXML = serviceDescription.getLocationXML();
            // Matching uses the lower-cased location XML, which must be non-null here.
            if (locationXML.toLowerCase().contains(RemoteType.VESTEL.getValue()) ||
                    locationXML.toLowerCase().contains(remoteType.getValue())) {
              deviceInfo.setServiceLocationXML(locationXML);
              // The port is later passed to VestelRemote.setPort in connectToRemoteAddress.
              deviceInfo.setVestelPort(serviceDescription.getPort());
              FirebaseAnalytics firebaseAnalyticsInstance =
                      orchestrator.getFirebaseAnalyticsInstance();
              Bundle bundle = new Bundle();
              final String description;
              // This label test is case-sensitive, unlike the lower-cased match above, so a brand
              // value present only in other letter case is logged as 'vestel exist2'.
              if (locationXML.contains(remoteType.getValue())) {
                description = "type exist2";
                EventsHelper.saveLogEvent(
                        firebaseAnalyticsInstance, bundle, "init_settings_event", description, "true");
              } else {
                description = "vestel exist2";
                EventsHelper.saveLogEvent(
                        firebaseAnalyticsInstance, bundle, "init_settings_event", description, "true");
              }
            }
          }
        }
      }
      mHubAdapter.add(deviceInfo);
      mHubAdapter.sort(mComparator);
      mHubAdapter.notifyDataSetChanged();
      updateErrorStates();
      mListener.onDevicesUpdated();
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
      Log.i("TAG", "found onDeviceUpdated");
      // Only redraws the list; entry contents are not changed from the updated device.
      mHubAdapter.notifyDataSetChanged();
      mListener.onDevicesUpdated();
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
      Log.i("TAG", "found onDeviceRemoved");
      CustomizedWifiDeviceInfo deviceInfo = new CustomizedWifiDeviceInfo(device);
      // Removal depends on a freshly built entry equaling the listed one; no overlay refresh
      // follows, so an emptied list stays shown until the next check.
      if (mHubList.remove(deviceInfo)) {
        mHubAdapter.notifyDataSetChanged();
        mListener.onDevicesUpdated();
      }
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
      // The failure is only logged, and the list and overlays stay as they are.
      Log.i("TAG", "found onDeviceRemoved");
    }
  }
}
