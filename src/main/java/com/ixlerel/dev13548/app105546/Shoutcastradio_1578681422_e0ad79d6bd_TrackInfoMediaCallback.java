/*
 * Passes MetadataFetchTask.MediaCallback events to the activity: stream info for the held
 * AudioItem goes to showTrackInfo, and errors only record the returned HTML.
 */
package com.ixlerel.dev13548.app105546;

final class Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoMediaCallback implements MetadataFetchTask.MediaCallback
{
    final Shoutcastradio_1578681422_e0ad79d6bd activity;
    final AudioItem item;

    Shoutcastradio_1578681422_e0ad79d6bd_TrackInfoMediaCallback(Shoutcastradio_1578681422_e0ad79d6bd activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is dropped, and no
        // dialog is closed here.
        if (code == -3 || code == -1)
            activity.lastBadHtml = html;
    }
}
