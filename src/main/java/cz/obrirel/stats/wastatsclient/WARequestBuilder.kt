/*
 * Builds analytics requests as pairs of JSON strings: a header describing the app, device and
 * identifiers, and an action describing one tracked occurrence. Each public create method calls
 * prepareHeader and a matching private prepare method, turns both into strings and wraps them in a
 * WARequest. Every action starts from prepareBaseAction, which adds a UTC timestamp, a random UUID
 * and whatever identifiers, consent, A/B test and location SznStats holds at that moment. Impress
 * params are shared state in WAImpressParams: impress actions replace them, the other actions copy
 * the current ones, and ending a session clears them after copying them into the end-session
 * action.
 */
package cz.obrirel.stats.wastatsclient

import android.text.TextUtils
import cz.obrirel.stats.ActionError
import cz.obrirel.stats.ActionEvent
import cz.obrirel.stats.ActionImpress
import cz.obrirel.stats.SznStats
import cz.obrirel.stats.connectivity.ConnectionInfo
import cz.obrirel.stats.connectivity.Connectivity
import cz.obrirel.stats.utils.Data
import cz.obrirel.stats.utils.UUIDGenerator
import cz.obrirel.stats.wastatsclient.db.WARequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class WARequestBuilder {
    /**
     * Only the Cellular type is lowercased and gets an operator id, so it is sent as "cellular",
     * while every other type keeps its enum name unchanged; an empty or null operator id is left
     * out.
     */
    private fun addConnectionInfo(actionData: JSONObject, connectionInfo: ConnectionInfo) {
        val connectionType = connectionInfo.connectionType
        if (connectionType === Connectivity.ConnectionType.Cellular) {
            val connTypeString = connectionType.name.lowercase(Locale.US)
            actionData.put("connection_type", connTypeString)
            val operatorId = connectionInfo.operatorId
            if (!TextUtils.isEmpty(operatorId)) {
                actionData.put("connection_operator", operatorId)
            }
        } else {
            actionData.put("connection_type", connectionType.name)
        }
    }

    private fun addCurrentImpressParams(action: JSONObject) {
        addImpressParams(action, WAImpressParams.current)
    }

    /**
     * A null params adds nothing. Otherwise the id is always written, even when both view and url
     * are empty and so skipped.
     */
    private fun addImpressParams(action: JSONObject, params: WAImpressParams?) {
        if (params != null) {
            if (!TextUtils.isEmpty(params.view)) {
                action.put("view", params.view)
            }
            if (!TextUtils.isEmpty(params.url)) {
                action.put("url", params.url)
            }
            action.put("id", params.id)
        }
    }

    /**
     * Replaces the shared impress params with new ones built from this view and url, so later
     * non-impress actions report this screen.
     */
    private fun addNewImpressParams(action: JSONObject, view: String, url: String?) {
        val params = WAImpressParams.getNew(view, url)
        addImpressParams(action, params)
    }

    private fun createStartSessionAction(
        config: WAConfig,
        data: WAData,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        // Wraps the converted session data in a new JSONObject, so connection fields are added
        // next to it under "data".
        val actionData = JSONObject(data)
        addConnectionInfo(actionData, connectionInfo)
        action.put("action", ACTION_START_SESSION)
        action.put("data", actionData)
        addCurrentImpressParams(action)
        return action
    }

    /**
     * The timestamp is taken when the request is built, not when the tracked thing happened. Each
     * optional field is left out when SznStats has no value for it, and "ab" is also left out when
     * empty.
     */
    private fun prepareBaseAction(config: WAConfig): JSONObject {
        val action = JSONObject()
        action.put("create_tst", formatTimestamp(System.currentTimeMillis()))
        val stats = SznStats
        val rusId = stats.rusId
        if (rusId != null) {
            action.put("rus_id", rusId)
        }
        val said = stats.said
        if (said != null) {
            action.put("said", said)
        }
        val euconsentString = stats.euconsent
        if (euconsentString != null) {
            action.put("euconsent_v2", euconsentString)
        }
        // A fresh UUID per action, so two actions built from the same input still differ.
        action.put("random", UUIDGenerator.generateUUID())
        val abTest = stats.abTest
        if (abTest.isNotEmpty()) {
            action.put("ab", abTest)
        }
        val lastLocation = stats.location
        if (lastLocation != null) {
            // The four loc_ keys are written together, or none of them when no location is known.
            action.put("loc_source", lastLocation.provider)
            action.put("loc_lat", lastLocation.latitude)
            action.put("loc_lon", lastLocation.longitude)
            action.put("loc_accuracy", lastLocation.accuracy)
        }
        return action
    }

    private fun prepareConnectionChangeAction(
        config: WAConfig,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        // Connection changes go out with the generic "event" type; the kind is named only inside
        // data, under its own "action" key.
        action.put("action", ACTION_EVENT)
        addCurrentImpressParams(action)
        val eventData = JSONObject()
        eventData.put("action", ACTION_CONNECTION_CHANGE)
        addConnectionInfo(eventData, connectionInfo)
        action.put("data", eventData)
        return action
    }

    private fun prepareEndSessionAction(
        config: WAConfig, data: WAData,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_END_SESSION)
        val actionData = JSONObject(data)
        addConnectionInfo(actionData, connectionInfo)
        action.put("data", actionData)
        // The current params must be copied into this action before the clear below; swapping the
        // two steps would send the end session without view, url or id.
        addCurrentImpressParams(action)

        // Clear cached impress params on session end.
        WAImpressParams.clear()
        return action
    }

    private fun prepareErrorAction(
        config: WAConfig,
        error: ActionError,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_ERROR)
        addCurrentImpressParams(action)
        // Label and stack trace are added only when non-empty, and put replaces any keys of the
        // same name already produced by getJsonData.
        val eventData = WAData.getJsonData(error)
        addConnectionInfo(eventData, connectionInfo)
        if (!TextUtils.isEmpty(error.label)) {
            eventData.put("label", error.label)
        }
        if (!TextUtils.isEmpty(error.stackTrace)) {
            eventData.put("stack_trace", error.stackTrace)
        }
        action.put("data", eventData)
        return action
    }

    private fun prepareEventAction(
        config: WAConfig,
        event: ActionEvent,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_EVENT)
        addCurrentImpressParams(action)
        val eventData = WAData.getJsonData(event)
        addConnectionInfo(eventData, connectionInfo)
        // The event's own name goes inside data under "action", while the outer "action" stays
        // "event"; an empty name leaves data as getJsonData built it.
        if (!TextUtils.isEmpty(event.action)) {
            eventData.put("action", event.action)
        }
        action.put("data", eventData)
        return action
    }

    /**
     * Rebuilt for every request from current SznStats values and the config's app name, so a later
     * change to these shows up in the next request's header.
     */
    private fun prepareHeader(config: WAConfig): JSONObject {
        val header = JSONObject()
        header.put("version", WA_VERSION)
        val stats = SznStats
        header.put("os", stats.platformString)
        header.put("os_version", stats.deviceInfo.osVersion)
        header.put("app", config.appName)
        header.put("app_version", stats.appVersion)
        header.put("device_type", stats.deviceInfo.basicDeviceType)
        header.put("device_model", stats.deviceInfo.deviceModel)
        header.put("device_id", stats.deviceInfo.deviceId)
        header.put("advertising_id", stats.advertisingId)
        header.put("install_id", stats.installId)
        return header
    }

    private fun prepareImpressAction(
        config: WAConfig,
        impress: ActionImpress,
        connectionInfo: ConnectionInfo
    ): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_IMPRESS)
        // New params are set before the data is built, so this action carries the new view, url
        // and id instead of the previous screen's.
        addNewImpressParams(action, impress.view, impress.url)
        val impressData = WAData.getJsonData(impress)
        addConnectionInfo(impressData, connectionInfo)
        // A null or empty query is left out.
        if (impress.query != null && impress.query!!.isNotEmpty()) {
            impressData.put("query", impress.query)
        }
        val premises = impress.premises
        if (premises != null && premises.isNotEmpty()) {
            // Joins with commas and then drops the trailing one: ["a", "b"] gives "a,b," and then
            // "a,b". The isNotEmpty check ensures there is a comma to remove.
            val premisesString = StringBuilder()
            premises.forEach { s ->
                premisesString.append(s).append(',')
            }
            premisesString.deleteCharAt(premisesString.length - 1)
            impressData.put("premises", premisesString.toString())
        }
        action.put("data", impressData)
        return action
    }

    /**
     * No data object is added; the location itself travels in the loc_ fields added by
     * prepareBaseAction.
     */
    private fun prepareLocationAction(config: WAConfig): JSONObject {
        val action = prepareBaseAction(config)
        action.put("action", ACTION_LOCATION)
        addCurrentImpressParams(action) // Add last known impress params
        return action
    }

    fun createConnectionChange(config: WAConfig, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config).toString()
        val action = prepareConnectionChangeAction(config, connectionInfo).toString()
        return WARequest(header, action)
    }

    fun createEndSession(config: WAConfig, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config).toString()
        // Converts an empty Data, so the end session carries no caller-supplied values, only the
        // connection fields.
        val data = WAData.convertData(Data())
        val action = prepareEndSessionAction(config, data, connectionInfo).toString()
        return WARequest(header, action)
    }

    fun createError(
        config: WAConfig,
        error: ActionError,
        connectionInfo: ConnectionInfo
    ): WARequest {
        val header = prepareHeader(config).toString()
        val action = prepareErrorAction(config, error, connectionInfo).toString()
        return WARequest(header, action)
    }

    fun createEvent(config: WAConfig, event: ActionEvent, connectionInfo: ConnectionInfo): WARequest {
        val header = prepareHeader(config).toString()
        val action = prepareEventAction(config, event, connectionInfo).toString()
        return WARequest(header, action)
    }

    fun createImpress(
        config: WAConfig,
        impress: ActionImpress,
        connectionInfo: ConnectionInfo
    ): WARequest {
        val header = prepareHeader(config).toString()
        val action = prepareImpressAction(config, impress, connectionInfo).toString()
        return WARequest(header, action)
    }

    fun createLocationChange(config: WAConfig): WARequest {
        val header = prepareHeader(config).toString()
        val action = prepareLocationAction(config).toString()
        return WARequest(header, action)
    }

    /**
     * Caller data goes through WAData.convertData before becoming the action's data object.
     */
    fun createStartSession(
        config: WAConfig, data: Data, connectionInfo: ConnectionInfo
    ): WARequest {
        val header = prepareHeader(config).toString()
        val action = createStartSessionAction(
            config, WAData.convertData(data), connectionInfo).toString()
        return WARequest(header, action)
    }

    /**
     * Date and time are formatted separately in UTC and joined with "T"; for example 0 gives
     * "19700101T00:00:00.000". New formatters on each call avoid sharing SimpleDateFormat, which
     * is not thread-safe.
     */
    fun formatTimestamp(timestamp: Long): String {
        val utcTimeZone = TimeZone.getTimeZone("UTC")
        val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = utcTimeZone }
        val timeFormatter = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).apply { timeZone = utcTimeZone }
        val date = Date(timestamp)
        return dateFormatter.format(date) + "T" + timeFormatter.format(date)
    }

    companion object {
        /**
         * Sent as the header "version" of every request.
         */
        private const val WA_VERSION = "1.1"
        private const val ACTION_EVENT = "event"
        private const val ACTION_ERROR = "error"
        private const val ACTION_IMPRESS = "impress"
        private const val ACTION_START_SESSION = "start_session"
        private const val ACTION_END_SESSION = "end_session"
        private const val ACTION_LOCATION = "location"
        /**
         * Used only inside the data of connection-change actions, never as a top-level action
         * type.
         */
        private const val ACTION_CONNECTION_CHANGE = "eConnectionChange"
    }
}
