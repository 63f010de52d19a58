/*
 * Blocks network access by pushing a Wi-Fi proxy, or on Knox devices through the Knox API, and
 * keeps the proxy in place as Wi-Fi changes. A teacher command stores "true" or "false" under the
 * block_network preference, and setState applies it. This receiver listens for Wi-Fi connection
 * and configured-network broadcasts and reapplies the proxy when blocking is on and a change may
 * have dropped it.
 */
package org.bellalia.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.bellalia.samsung.scmanager.KnoxManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBlockNetwork;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ProxyTools;

public class BlockNetworkManager extends BroadcastReceiver {
    static Logger log = LoggerFactory.getLogger(BlockNetworkManager.class);

    public static class Holder {
        static final BlockNetworkManager INSTANCE = new BlockNetworkManager();
    }

    public static BlockNetworkManager get() {
        return Holder.INSTANCE;
    }

    private BlockNetworkManager() {

    }

    /**
     * Registers this one instance for both broadcasts; at startup the proxy is applied only if
     * blocking is already stored as on.
     */
    public void init(ClassControlerBase base) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        StudentClassControler.get().getAppContext().registerReceiver(this, filter);
        StudentClassControler.get().getAppContext().registerReceiver(this, intentFilter);
        if (PreferenceManager.getDefaultSharedPreferences(StudentClassControler.get().getAppContext()).getString("block_network", "default").equalsIgnoreCase("true")) {
            setState();
        }
    }

    // Set while proxy settings are being applied so the resulting broadcasts are ignored
    volatile boolean isSetting = false;

    /**
     * Only "true" and "false" act; the initial "default" value leaves proxy settings untouched.
     * The finally block clears isSetting even when applying throws.
     */
    synchronized private void setState() {
        isSetting = true;
        try {
            String blocknetwork = PreferenceManager.getDefaultSharedPreferences(StudentClassControler.get().getAppContext()).getString("block_network", "default");
            if (blocknetwork.equalsIgnoreCase("true")) {
                ProxyTools.setWifiProxySettings(StudentClassControler.get().getAppContext());
            } else if (blocknetwork.equalsIgnoreCase("false")) {
                ProxyTools.unsetWifiProxySettings(StudentClassControler.get().getAppContext());
            }
        } finally {
            isSetting = false;
        }
    }

    public void handleCommandBlockNetwork(CommandBlockNetwork command) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(StudentClassControler.get().getAppContext());
        // On Knox, the block goes through Knox and the preference is not written, so the proxy
        // path keeps whatever value it had before.
        if (ProcessTools.knox) {
            try {
                KnoxManager.get().blockNetwork(command.isBlock());
            } catch (Exception ex) {
                log.error("", ex);
            }
        } else {
            // commit writes synchronously, so setState reads the new value; Boolean.toString gives
            // exactly "true" or "false".
            pref.edit().putString("block_network", Boolean.toString(command.isBlock())).commit();
            setState();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (this.isSetting)
                return;
            if ("android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(intent.getAction())) {
                Object changeReason = intent.getExtras().get("changeReason");

                if (changeReason != null) {
                    int intvalue = (Integer) changeReason;
                    // Only change reason 2 triggers a reapply; other reasons, or a missing reason,
                    // are ignored.
                    if (intvalue == 2) {
                        if (PreferenceManager.getDefaultSharedPreferences(StudentClassControler.get().getAppContext()).getString("block_network", "default").equalsIgnoreCase("true")) {
                            setState();
                        }
                    }
                }
            }
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                log.debug("NETWORK_STATE_CHANGED_ACTION");

                NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // On a new connection, the proxy is reapplied only if blocking is on and the
                // joined network has no proxy, so settings are not rewritten on every connect.
                if (NetworkInfo.State.CONNECTED.equals(info.getState())) {
                    if (PreferenceManager.getDefaultSharedPreferences(StudentClassControler.get().getAppContext()).getString("block_network", "default").equalsIgnoreCase("true")) {
                        if (!ProxyTools.doesCurrentWifiHaveAProxy(StudentClassControler.get().getAppContext())) {
                            setState();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a missing extra, is logged here rather than passed to the
            // broadcast dispatcher.
            log.error("", ex);
        }
    }
}
