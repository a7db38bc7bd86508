/*
 * Callback that reports which view sent an interaction, the action (currently only show) and the
 * item concerned.
 */
package tv.onestream.app.interfaces;

public interface IDataViews {
    void OnFragmentInteraction(Type sender, Action action, IConference item);

    enum Type{
        client,
        clientDetail,
        event,
        production,
        productionDownload,
        videoView,
        downloaded,
        settings
    }
    enum Action{
        show;
    }
}
