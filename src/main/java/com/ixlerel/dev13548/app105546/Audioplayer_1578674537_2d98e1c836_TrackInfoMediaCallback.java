/*
 * Forwards metadata fetch results for one AudioItem to the activity: stream info goes to
 * showStreamInfo, and errors only record the HTML response.
 */
package com.ixlerel.dev13548.app105546;

final class Audioplayer_1578674537_2d98e1c836_TrackInfoMediaCallback
    implements MetadataFetchTask.MediaCallback
{

    Audioplayer_1578674537_2d98e1c836_TrackInfoMediaCallback(Audioplayer_1578674537_2d98e1c836 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml as it was.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        Audioplayer_1578674537_2d98e1c836.showStreamInfo(activity, item, streaminfo);
    }

    private final Audioplayer_1578674537_2d98e1c836 activity;
    private final AudioItem item;
}
