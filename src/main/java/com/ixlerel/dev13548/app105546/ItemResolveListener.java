/*
 * Passes the result of resolving an item's stream to the activity: a StreamInfo goes to onResolved
 * together with the item, while an error only stores a message.
 */
package com.ixlerel.dev13548.app105546;

/* package */
final class ItemResolveListener implements MetadataFetchTask.MediaCallback
{

	final Audioplayer_1578655560_28bcdfac6d activity;

	final AudioItem item;

	ItemResolveListener(Audioplayer_1578655560_28bcdfac6d activity,
			AudioItem item)
	{
		this.activity = activity;

		this.item = item;
	}

	@Override
    public final void onStreamInfo(StreamInfo result)
	{
		activity.onResolved(item, result);
	}

	@Override
    public final void onError(String message, int errorCode)
	{
		// only these error codes keep their message
		switch (errorCode) {
			// Any other code leaves the previous resolveErrorMessage untouched and triggers
			// nothing else.
			case -3:
			case -1:
				activity.resolveErrorMessage = message;
				break;
		}
	}

}
