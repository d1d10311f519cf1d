package cz.obrirel.killswitch;

import cz.obrirel.killswitch.model.Action;

/**
 * Optional observer passed to Killswitch.init; held weakly.
 */
public interface KillswitchListener {

    void onKillswitchResolved(Killswitch.Result result);

    void onActionClicked(Action action);
}
