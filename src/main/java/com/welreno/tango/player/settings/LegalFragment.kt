/*
 * Settings screen of legal links that opens each link in a Chrome Custom Tab. Preference keys map
 * to URLs in uriMap. The map is filled before the service is bound, because the connection
 * callback reads it. On creation the fragment binds to Chrome's Custom Tabs service, warms it up
 * and prefetches one URL. The resulting session then styles and speeds up launches on click, and
 * onDestroy releases the binding.
 */
package com.welreno.tango.player.settings

import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.support.customtabs.CustomTabsCallback
import android.support.customtabs.CustomTabsClient
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsServiceConnection
import android.support.customtabs.CustomTabsSession
import android.support.v4.content.ContextCompat
import android.support.v7.preference.Preference
import android.transition.Fade

import com.welreno.holo.android.R
import com.welreno.tango.player.utilities.asBitmap

class LegalFragment : ToolbarSettingsFragment() {

    /**
     * Keys are compared with the clicked preference's key.
     */
    private val uriMap = HashMap<String, String>(3)
    private var customTabsClient: CustomTabsClient? = null
    private var session: CustomTabsSession? = null
    private var serviceConnection: CustomTabsServiceConnection? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        uriMap["terms_of_use"] = getString(R.string.terms_uri)
        uriMap["privacy_policy"] = getString(R.string.privacy_uri)
        uriMap["oss_libraries"] = getString(R.string.oss_uri)
        addPreferencesFromResource(R.xml.legal)
        connectCustomTabsClient()
    }

    private fun connectCustomTabsClient() {
        // Warm up Chrome connection
        val chromePackage = "com.android.chrome"
        CustomTabsClient.connectAndInitialize(activity, chromePackage)
        val bound = CustomTabsClient.bindCustomTabsService(activity, chromePackage,
                object : CustomTabsServiceConnection() {
                    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                        customTabsClient = client
                        client.warmup(0)
                        session = client.newSession(CustomTabsCallback())
                        // HashMap iteration order, not insertion order, decides which of the three
                        // URLs is prefetched.
                        session?.mayLaunchUrl(Uri.parse(uriMap[uriMap.keys.first()]), null, null)
                        // Warm up first website eventually clicked
                    }

                    override fun onServiceDisconnected(name: ComponentName) {
                        customTabsClient = null
                    }
                }.also { serviceConnection = it })
        // A failed bind leaves nothing to unbind.
        if (!bound) serviceConnection = null
    }

    override fun onDestroy() {
        serviceConnection?.let { activity?.unbindService(it) }
        serviceConnection = null
        customTabsClient = null
        session = null
        super.onDestroy()
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Preferences without a mapped key fall back to the holo_uri link.
        val url = if (uriMap.containsKey(preference.key))
            uriMap[preference.key]
        else
            getString(R.string.holo_uri)
        // The session stays null until the service connects; the builder then works without one.
        val customTabsIntent = CustomTabsIntent.Builder(session).run {
            val backArrow = activity!!.getDrawable(R.drawable.ic_icon_holo_back)!!.asBitmap()
            setCloseButtonIcon(backArrow)
            setShowTitle(true)
            setToolbarColor(ContextCompat.getColor(activity!!, R.color.chrome_toolbar))
            build()
        }
        customTabsIntent.launchUrl(activity!!, Uri.parse(url))
        // Returning true marks the click as handled.
        return true
    }

    companion object {
        @JvmField
        val TAG: String = LegalFragment::class.java.simpleName
        @JvmStatic
        fun newInstance() = LegalFragment().apply {
            enterTransition = Fade(Fade.IN)
            exitTransition = Fade(Fade.OUT)
            returnTransition = Fade(Fade.OUT)
        }
    }
}
