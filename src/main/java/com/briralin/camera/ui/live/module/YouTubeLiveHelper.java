/*
 * Wraps the YouTube Data API calls for one live session. createBroadcast stores the given client
 * in a static field, inserts a broadcast and a stream, and binds them. It then writes the
 * resulting RTMP address and stream id into BleManager's live configuration. goLive, endBroadcast,
 * deleteBroadcast and getStreamStatus reuse that stored client, and getStreamStatus also reuses
 * the saved stream id. Each execute call performs a blocking HTTP request, so these methods belong
 * off the Android main thread.
 */
package com.briralin.camera.ui.live.module;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.lib.ble.manager.BleConfigurer;
import com.lib.ble.manager.BleManager;
import com.briralin.camera.common.live.platform.BaseLivePlatform;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class YouTubeLiveHelper {

    /**
     * Set only by createBroadcast, so createBroadcast must run before goLive. endBroadcast and
     * deleteBroadcast do nothing while it is null.
     */
    private static YouTube youtube;

    /**
     * Creates a new liveBroadcast and liveStream with the given name, description, and privacy status,
     * binds them and returns the RTMP ingestion URL.
     */
    public static String createBroadcast(Activity activity,
                                         YouTube youtube,
                                         String description,
                                         String name,
                                         String privacyStatus) {
        // The result encodes the outcome: the RTMP URL on success, an empty string after launching
        // an auth recovery intent, the API error message on a JSON error, and null on any other
        // exception or throwable.
        String RtmpUrl = "";
        YouTubeLiveHelper.youtube = youtube;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The scheduled start is 3000 ms after now. sdf only formats it for the log line, in UTC
        // with a literal Z suffix; the API gets the Date through DateTime.
        long startTimeMillis = System.currentTimeMillis() + (1000 * 3);
        Date startDateTime = new Date();
        startDateTime.setTime(startTimeMillis);

        BleConfigurer.log("CreateYoutubeLive", String.format(
                "Creating event: name='%s', description='%s', date='%s',"
                        + "resolution='%s', frameRate='%s'.",
                name, description, sdf.format(startDateTime),
                BleManager.getInstance().getLiveConfig().getResolution() + "p", "30fps"));
        try {
            // Create snippet for liveBroadcast
            LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
            broadcastSnippet.setTitle(name);
            broadcastSnippet.setDescription(description);
            broadcastSnippet.setScheduledStartTime(new DateTime(startDateTime));

            // Create monitor stream setting for liveBroadcast
            LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
            MonitorStreamInfo monitorStreamInfo = new MonitorStreamInfo();
            // The monitor stream is turned off and the projection is set to "360", so the
            // broadcast is created as a 360-degree event.
            monitorStreamInfo.setEnableMonitorStream(false);
            contentDetails.setMonitorStream(monitorStreamInfo);
            contentDetails.setProjection("360");

            LiveBroadcastStatus status = new LiveBroadcastStatus();
            status.setPrivacyStatus(privacyStatus);

            LiveBroadcast liveBroadcast = new LiveBroadcast();
            liveBroadcast.setKind("youtube#liveBroadcast");
            liveBroadcast.setSnippet(broadcastSnippet);
            liveBroadcast.setStatus(status);
            liveBroadcast.setContentDetails(contentDetails);

            YouTube.LiveBroadcasts.Insert liveBroadcastInsert =
                    youtube.liveBroadcasts().insert(
                            "snippet,status,contentDetails", liveBroadcast);
            LiveBroadcast returnedBroadcast = liveBroadcastInsert.execute();

            // The broadcast id is saved as the last live id and as a watch URL before the stream
            // exists, so both stay saved even if a later step fails.
            BaseLivePlatform.saveLastLiveId(returnedBroadcast.getId());
            BaseLivePlatform.saveLastWatchUrl("http://www.youtube.com/watch?v="
                    + returnedBroadcast.getId());

            // Create a snippet with the video stream's title
            LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
            streamSnippet.setTitle(name);

            // Set up the details associated with the live video
            CdnSettings cdnSettings = new CdnSettings();
            String stringResolution = ""
                    + BleManager.getInstance().getLiveConfig().getResolution();
            String format;
            // Maps the camera resolution to a YouTube format: 768 gives 720p, 1280 gives 1080p,
            // 2048 gives 1440p, and any other value falls back to 720p.
            if (stringResolution.equalsIgnoreCase("768")) {
                format = "720p";
            } else if (stringResolution.equalsIgnoreCase("1280")) {
                format = "1080p";
            } else if (stringResolution.equalsIgnoreCase("2048")) {
                format = "1440p";
            } else {
                format = "720p";
            }
            cdnSettings.setResolution(format);
            cdnSettings.setIngestionType("rtmp");
            cdnSettings.setFrameRate("30fps");

            LiveStream stream = new LiveStream();
            stream.setKind("youtube#liveStream");
            stream.setSnippet(streamSnippet);
            stream.setCdn(cdnSettings);

            YouTube.LiveStreams.Insert liveStreamInsert = youtube.liveStreams()
                    .insert("snippet,cdn", stream);
            LiveStream returnedStream = liveStreamInsert.execute();

            // Get the RTMP ingestion address of the new stream.
            CdnSettings returnedStreamCdnSettings = returnedStream.getCdn();
            IngestionInfo ingestionInfo = returnedStreamCdnSettings.getIngestionInfo();
            // The URL is the ingestion address, then "/", then the stream name. The URL and the
            // stream id are written to the live config before binding, so they stay set even if
            // the bind call throws.
            RtmpUrl = ingestionInfo.getIngestionAddress() + "/" + ingestionInfo.getStreamName();
            BleManager.getInstance().getLiveConfig().setRtmpUrl(RtmpUrl);
            BleManager.getInstance().getLiveConfig().streamId = returnedStream.getId();

            YouTube.LiveBroadcasts.Bind liveBroadcastBind = youtube.liveBroadcasts().bind(
                    returnedBroadcast.getId(), "id,contentDetails");
            // Binding attaches the new stream to the broadcast by id. The URL is returned only
            // after this call succeeds.
            liveBroadcastBind.setStreamId(returnedStream.getId());
            liveBroadcastBind.execute();

        } catch (UserRecoverableAuthIOException e) {
            // Launches the recovery intent with request code 126; createBroadcast is not retried
            // here and returns an empty string.
            activity.startActivityForResult(e.getIntent(), 126);
            RtmpUrl = "";
        } catch (GoogleJsonResponseException e) {
            // Without parsed details the exception message is returned; with details, the detail
            // message is returned. Either way the caller gets a non-empty string that is not a
            // URL.
            if (e.getDetails() == null) {
                BleConfigurer.log("CreateYoutubeLive", "GoogleJsonResponseException code: "
                        + e.getStatusCode() + " : " + e.getMessage());
                e.printStackTrace();
                RtmpUrl = e.getMessage();
            } else {
                BleConfigurer.log("CreateYoutubeLive", "GoogleJsonResponseException code: "
                        + e.getDetails().getCode() + " : "
                        + e.getDetails().getErrors()
                        + " : "
                        + e.getDetails().getMessage());
                e.printStackTrace();
                RtmpUrl = e.getDetails().getMessage();
            }
        } catch (Exception e) {
            BleConfigurer.log("CreateYoutubeLive", "Exception: " + e.getMessage());
            e.printStackTrace();
            RtmpUrl = null;
        } catch (Throwable t) {
            BleConfigurer.log("CreateYoutubeLive", "Throwable: " + t.getMessage());
            t.printStackTrace();
            RtmpUrl = null;

        }
        return RtmpUrl;
    }

    /**
     * Start the specified broadcast
     *
     * @throws IOException
     */
    public static void goLive(String boundStreamId) throws IOException {
        // Call the YouTube Live API to transition the broadcast.
        youtube.liveBroadcasts().transition("live", boundStreamId, "status")
                .execute();
    }

    /**
     * End the specified broadcast
     *
     * @throws IOException
     */
    public static void endBroadcast(String boundStreamId) throws IOException {
        // Does nothing until createBroadcast has stored a client; API failures surface as
        // IOException.
        if (youtube != null) {
            youtube.liveBroadcasts().transition("complete", boundStreamId, "status").execute();
        }
    }

    /**
     * Delete the specified broadcast
     */
    public static void deleteBroadcast(String boundStreamId) throws IOException {
        if (youtube != null) {
            // Deletes by the id passed in and, like endBroadcast, is skipped while no client is
            // stored.
            youtube.liveBroadcasts().delete(boundStreamId).execute();
        }
    }

    /**
     * Checks the status of the stream created last.
     *
     * @return the stream status, or an empty string if it was not found
     */
    public static String getStreamStatus() {
        String str = "";
        // Lists the user's own streams with id and status and matches them against the stream id
        // saved by createBroadcast. If nothing matches, or an IOException occurs, the empty string
        // is returned.
        try {
            YouTube.LiveStreams.List liveStreamRequest =
                    youtube.liveStreams().list("id,status");
            liveStreamRequest.setMine(true);

            LiveStreamListResponse streamList = liveStreamRequest.execute();
            List<LiveStream> liveStreams = streamList.getItems();

            // Find the stream with the specified ID and return its status.
            if (!liveStreams.isEmpty()) {
                for (LiveStream stream : liveStreams) {
                    // The saved streamId is the receiver of equals, so stream insertion in
                    // createBroadcast must have succeeded first.
                    if (BleManager.getInstance().getLiveConfig().streamId.equals(stream.getId())) {
                        return stream.getStatus().getStreamStatus();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }
}
