/*
 * Contract for partially loading an item into a view at a given position, with a resolver to call
 * back.
 */
package tv.onestream.app.interfaces;

import android.view.View;
import android.view.ViewGroup;

public interface IModelController {

    void loadPartial(IConference modelItem, View v, int position, IResolvePartialLoaded resolver, ViewGroup parent);
}
