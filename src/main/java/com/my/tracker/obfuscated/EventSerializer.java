/*
 * Writes tracking data as nested messages into a MessageSink. Each static writer clears a
 * ProtoWriter passed in by the caller, writes numbered fields into it, and hands it to the sink
 * under a fixed outer number: 21 for the app and session, 22 for consent, 23 for event and device,
 * 25 for session state, 26 for location and 31 for identities. Fields holding a sentinel (-1, NaN
 * or an empty string) are left out. Every writer except writeSessionMessage skips the sink when
 * nothing was written. The two instance writers, built with 16384 and 4096, are released together
 * by reset.
 */
package com.my.tracker.obfuscated;

import android.text.TextUtils;

import java.io.IOException;

public abstract class EventSerializer {

    protected final ProtoWriter largeBuffer = new ProtoWriter(16384);

    protected final ProtoWriter smallBuffer = new ProtoWriter(4096);

    /**
     * Unlike the other writers, this one always emits message 21. The session header is built
     * first in the separate header writer and nested as field 31 only when it holds data. An index
     * of -1 means absent and is omitted. eventData is dereferenced, so it must not be null.
     */
    public static void writeSessionMessage(MessageSink sink, SessionData sessionData, EventData eventData,
                                           ProtoWriter message, ProtoWriter header) throws IOException {
        message.clear();
        if (sessionData != null) {
            header.clear();
            header.write(1, sessionData.id);
            if (sessionData.index != -1) {
                header.write(2, sessionData.index);
            }
            if (header.size() > 0) {
                message.write(31, header);
            }
        }
        message.write(1, eventData.appVersion);
        message.write(2, eventData.appBuild);
        message.write(3, eventData.appPackage);
        message.write(4, eventData.sdkVersion);
        sink.writeMessage(21, message);
    }

    /**
     * With sparseStats set, only the ads field 2 can be written. The message then appears only
     * when adsConsent is 0 or more.
     */
    public static void writeConsent(MessageSink sink, boolean sparseStats, UserConsent userConsent, ProtoWriter header) throws IOException {
        header.clear();
        if (!sparseStats) {
            int consent = userConsent.consentState;
            // Only consentState values 0, 1 and 2 are written. Any other value is dropped without
            // error.
            switch (consent) {
                case 0:
                case 1:
                case 2:
                    header.write(1, consent);
                    break;
            }
        }
        // -1 and any other negative value mean unset.
        int ads = userConsent.adsConsent;
        if (ads > -1) {
            header.write(2, ads);
        }
        if (!sparseStats) {
            header.write(3, userConsent.tcfString);
            header.write(4, userConsent.usPrivacyString);
            header.write(5, userConsent.gppString);
            header.write(6, userConsent.gdprApplies);
            header.write(7, userConsent.ccpaApplies);
            header.write(8, userConsent.childDirected);
            header.write(9, userConsent.underAgeOfConsent);
        }
        if (header.size() > 0) {
            sink.writeMessage(22, header);
        }
    }

    /**
     * The header writer is handed to writeEventTime as its scratch space, so its contents after
     * this call come from that method. milliTimestamp goes through writeEventTime, while
     * microTimestamp is written directly as field 16.
     */
    public static void writeEvent(MessageSink sink, String milliTimestamp, String microTimestamp, EventRecord record, ProtoWriter extra, ProtoWriter header) throws IOException {
        EventData eventData = record.eventData;
        extra.clear();
        writeEventTime(extra, milliTimestamp, record.type, record.name, header);
        // -1 marks an unknown integer value and NaN an unknown float, so each is omitted rather
        // than sent as a real reading.
        if (eventData.osApiLevel != -1) {
            extra.write(1, eventData.osApiLevel);
        }
        if (!TextUtils.isEmpty(eventData.osVersion)) {
            extra.write(2, eventData.osVersion);
        }
        if (!TextUtils.isEmpty(eventData.deviceModel)) {
            extra.write(3, eventData.deviceModel);
        }
        if (!TextUtils.isEmpty(eventData.deviceManufacturer)) {
            extra.write(4, eventData.deviceManufacturer);
        }
        if (!TextUtils.isEmpty(eventData.locale)) {
            extra.write(5, eventData.locale);
        }
        if (!TextUtils.isEmpty(eventData.language)) {
            extra.write(6, eventData.language);
        }
        if (!TextUtils.isEmpty(eventData.timezone)) {
            extra.write(7, eventData.timezone);
        }
        if (!TextUtils.isEmpty(eventData.deviceName)) {
            extra.write(8, eventData.deviceName);
        }
        if (eventData.screenDpi != -1) {
            extra.write(9, eventData.screenDpi);
        }
        if (eventData.screenWidth != -1) {
            extra.write(10, eventData.screenWidth);
        }
        if (eventData.screenHeight != -1) {
            extra.write(11, eventData.screenHeight);
        }
        if (eventData.screenOrientation != -1) {
            extra.write(12, eventData.screenOrientation);
        }
        if (!Float.isNaN(eventData.xDpi)) {
            extra.write(13, eventData.xDpi);
        }
        if (!Float.isNaN(eventData.yDpi)) {
            extra.write(14, eventData.yDpi);
        }
        if (!Float.isNaN(eventData.density)) {
            extra.write(15, eventData.density);
        }
        extra.write(16, microTimestamp);
        // Orientation and brightness here come from the record's own ScreenMetrics, not from
        // eventData. A brightness of 0 is written, and only negative values are skipped.
        ScreenMetrics screen = record.screen;
        if (screen != null) {
            if (screen.orientation != -1) {
                extra.write(17, screen.orientation);
            }
            if (screen.brightness >= 0) {
                extra.write(18, screen.brightness);
            }
        }
        if (eventData.totalMemory != -1) {
            extra.write(19, eventData.totalMemory);
        }
        if (eventData.totalStorage != -1) {
            extra.write(20, eventData.totalStorage);
        }
        if (eventData.processorCount != -1) {
            extra.write(23, eventData.processorCount);
        }
        if (eventData.processorFrequency != -1) {
            extra.write(24, eventData.processorFrequency);
        }
        Campaign campaign = record.campaign;
        // The campaign id is sent only when a campaign exists and its id is non-empty.
        if (campaign != null && !TextUtils.isEmpty(record.campaign.id)) {
            extra.write(25, record.campaign.id);
        }
        if (extra.size() > 0) {
            sink.writeMessage(23, extra);
        }
    }

    /**
     * androidId is always written as field 1. Each advertising identity adds its id and a 0/1
     * limit-tracking flag only when the identity is non-null and its id non-empty. For example, a
     * present ad id with limitAdTracking true writes field 2 with the id and field 3 as 1.
     */
    public static void writeIdentities(MessageSink sink, String androidId, AdIdentity adIdentity, SecondaryIdentity secondaryIdentity, ProtoWriter header) throws IOException {
        header.clear();
        header.write(1, androidId);
        if (adIdentity != null && !TextUtils.isEmpty(adIdentity.id)) {
            int tracking = adIdentity.limitAdTracking ? 1 : 0;
            header.write(2, adIdentity.id);
            header.write(3, tracking);
        }
        if (secondaryIdentity != null && !TextUtils.isEmpty(secondaryIdentity.id)) {
            int tracking = secondaryIdentity.limitAdTracking ? 1 : 0;
            header.write(4, secondaryIdentity.id);
            header.write(5, tracking);
        }
        if (header.size() > 0) {
            sink.writeMessage(31, header);
        }
    }

    /**
     * launchCount and the install-type flag are written unconditionally. installType 2 becomes 1,
     * and every other value becomes 0. sessionState and eventData are dereferenced without checks,
     * while a null installInfo just omits field 8.
     */
    public static void writeSessionState(MessageSink sink, SessionState sessionState, InstallInfo installInfo,EventData eventData, ProtoWriter header) throws IOException {
        header.clear();
        int partnerId = sessionState.partnerId;
        if (partnerId != -1) {
            header.write(1, partnerId);
        }
        Boolean online = sessionState.online;
        if (online != null) {
            // A null online means unknown and is omitted. Otherwise it is reduced to 1 or 0.
            header.write(7, online == Boolean.TRUE ? 1 : 0);
        }
        header.write(2, sessionState.launchCount);
        if (!TextUtils.isEmpty(eventData.networkOperator)) {
            header.write(3, eventData.networkOperator);
        }
        if (!TextUtils.isEmpty(eventData.networkOperatorName)) {
            header.write(4, eventData.networkOperatorName);
        }
        if (!TextUtils.isEmpty(eventData.simOperator)) {
            header.write(5, eventData.simOperator);
        }
        if (!TextUtils.isEmpty(eventData.simOperatorName)) {
            header.write(6, eventData.simOperatorName);
        }
        if (installInfo != null) {
            header.write(8, installInfo.installTime);
        }
        header.write(11, sessionState.installType == 2 ? 1 : 0);
        if (header.size() > 0) {
            sink.writeMessage(25, header);
        }
    }

    /**
     * A fix equal to LocationFix.EMPTY writes nothing and leaves header untouched. Otherwise NaN
     * coordinates, accuracy and speed are skipped, as are a non-positive time and a provider of
     * -1. Accuracy and speed are widened to double, and the time is passed through
     * TimeUtils.toSeconds before being written.
     */
    public static void writeLocation(MessageSink sink, LocationFix locationFix, ProtoWriter header) throws IOException {
        if (!locationFix.equals(LocationFix.EMPTY)) {
            header.clear();
            if (!Double.isNaN(locationFix.latitude)) {
                header.write(1, locationFix.latitude);
            }
            if (!Double.isNaN(locationFix.longitude)) {
                header.write(2, locationFix.longitude);
            }
            if (!Float.isNaN(locationFix.accuracy)) {
                header.write(3, (double) locationFix.accuracy);
            }
            if (!Float.isNaN(locationFix.speed)) {
                header.write(4, (double) locationFix.speed);
            }
            if (locationFix.time > 0) {
                header.write(5, TimeUtils.toSeconds(locationFix.time));
            }
            if (locationFix.provider != -1) {
                header.write(6, locationFix.provider);
            }
            if (header.size() > 0) {
                sink.writeMessage(26, header);
            }
        }
    }

    /**
     * Synchronized on this instance. It releases both scratch writers together.
     */
    public synchronized void reset() {
        largeBuffer.release();
        smallBuffer.release();
    }
}
