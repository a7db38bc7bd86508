/*
 * Callback that receives the same item, view, position and parent that were passed to loadPartial.
 */
package tv.onestream.app.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface IResolvePartialLoaded {

    void ResolvePartialLoaded(IConference modelItem, View v, int position, ViewGroup parent);
}
