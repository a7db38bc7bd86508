/*
 * Acts as the IDataViews listener for its fragments. Each OnFragmentInteraction call picks a
 * fragment by the sender type, puts the id or item it needs into its arguments, starts the
 * matching controller load when that screen lists data, and replaces the container on the back
 * stack. The first client list is added without a back stack entry, so back from it leaves the
 * activity. From the menu, up acts as back, reload repeats the load for the fragment on screen,
 * and downloads and settings go through the same dispatch.
 */
package tv.onestream.app.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import tv.onestream.app.R;
import tv.onestream.app.controllers.ApiFactory;
import tv.onestream.app.controllers.ClientD;
import tv.onestream.app.controllers.DatabaseHelper;
import tv.onestream.app.controllers.EventD;
import tv.onestream.app.controllers.ProductionD;
import tv.onestream.app.interfaces.IConference;
import tv.onestream.app.interfaces.IDataViews;

/**
 * Hosts the screens in one container with a back stack, from the client list on, and starts the
 * load of the list each screen shows.
 */
public class MainActivity extends AppCompatActivity implements IDataViews {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the fragment already shown. Adding
        // another client list here would put a second one over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new clientFragment()).commit();
            // _load runs the request from a background task. clientFragment learns of the stored
            // rows through its observer on ClientD.
            ClientD.getInstance()._load(ApiFactory.getInstance().getDBH());
        }
    }

    @Override
    public void OnFragmentInteraction(Type sender, Action action, IConference item) {
        DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        Bundle args = new Bundle();
        Fragment fragment;
        switch (sender) {
            case event:
                // These keys are the ones the target fragments read. The tests read clientId back
                // as the client's UUID.
                args.putSerializable("clientId", item.getId());
                // The load starts before the fragment is created. The fragment picks up the stored
                // rows through the controller's change notification.
                EventD.getInstance()._load(dbh, item.getId(), null);
                fragment = new eventFragment();
                break;
            case production:
                args.putSerializable("eventId", item.getId());
                ProductionD.getInstance()._load(dbh, item.getId(), null);
                fragment = new productionFragment();
                break;
            case productionDownload:
                // The whole item goes into the bundle, so it must be Serializable.
                // productionDownloadFragment reads it under productionData.
                args.putSerializable("productionData", item);
                fragment = new productionDownloadFragment();
                break;
            case downloaded:
                fragment = new downloadedFragment();
                break;
            case settings:
                fragment = new settingsFragment();
                break;
            default:
                // Any other type leaves the screen unchanged.
                return;
        }
        fragment.setArguments(args);
        // Because of the back stack entry, back and up return to the previous list.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does the same as the back button and pops one screen.
                onBackPressed();
                return true;
            case R.id.action_reload:
                reload();
                return true;
            case R.id.action_downloads:
                OnFragmentInteraction(Type.downloaded, Action.show, null);
                return true;
            case R.id.action_settings:
                OnFragmentInteraction(Type.settings, Action.show, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the list on screen again from the API.
     */
    private void reload() {
        DatabaseHelper dbh = ApiFactory.getInstance().getDBH();
        // The fragment now in the container decides what is fetched again. On the downloaded and
        // settings screens reload does nothing.
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (shown instanceof clientFragment) {
            ClientD.getInstance()._load(dbh);
        } else if (shown instanceof eventFragment) {
            // The client and event ids kept by the fragments select which list is fetched.
            EventD.getInstance()._load(dbh, ((eventFragment) shown).clientId, null);
        } else if (shown instanceof productionFragment) {
            ProductionD.getInstance()._load(dbh, ((productionFragment) shown).eventId, null);
        }
    }
}
