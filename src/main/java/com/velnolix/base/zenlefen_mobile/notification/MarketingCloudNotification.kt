/*
 * Wraps the Marketing Cloud SDK in static calls that set the contact's profile id and first name,
 * enable push and geofence messaging, log the push token and record custom events. Every call
 * except trackEvent runs its work through SFMCSdk.requestSdk, so it waits until the SDK is ready.
 * Push calls go one step further, through the push module reached via mp.
 */
package com.velnolix.base.zenlefen_mobile.notification

import android.util.Log

import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.components.events.EventManager

import org.json.JSONObject

class MarketingCloudNotification {

    companion object {
        /**
         * Sets the profile id first, then logs the push module's state as JSON indented by two
         * spaces.
         */
        fun setContactKey(salesForceId: String) {
            SFMCSdk.requestSdk { sdk ->
                sdk.identity.setProfileId(salesForceId)
                sdk.mp {
                    val json = sdk.getSdkState()["PUSH"] as JSONObject
                    Log.i("SFMCSdk", json.toString(2))
                }
            }
        }

        fun setFirstName(name: String) {
            SFMCSdk.requestSdk { sdk ->
                sdk.identity.setProfileAttribute("FirstName", name)
            }
        }

        fun getToken() {
            SFMCSdk.requestSdk {
                it.mp { pushModuleInterface ->
                    val token = pushModuleInterface.pushMessageManager.pushToken
                    // Nothing is logged while the push module has no token.
                    if (token != null) {
                        Log.d("TOKEN", token)
                    }
                }
            }
        }

        fun setEnablePush() {
            SFMCSdk.requestSdk {
                it.mp { pushModuleInterface ->
                    pushModuleInterface.pushMessageManager.enablePush()
                }
            }
        }

        fun setStartWatchingLocation() {
            SFMCSdk.requestSdk {
                it.mp { pushModuleInterface ->
                    pushModuleInterface.regionMessageManager.enableGeofenceMessaging()
                }
            }
        }

        fun trackEvent(eventName: String, attributes: MutableMap<String, String>?) {
            // A null map sends the bare event; otherwise every entry travels with the event name.
            if (attributes == null) {
                SFMCSdk.track(EventManager.customEvent(eventName))
            } else {
                SFMCSdk.track(
                    EventManager.customEvent(eventName, attributes),
                )
            }
        }

    }

}
